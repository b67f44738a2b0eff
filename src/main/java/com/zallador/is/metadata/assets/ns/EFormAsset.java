package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.assets.ReferencedAsset;
import com.zallador.is.metadata.beans.IS_Type_Definition;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * A representation of an eForm namespace node, built from the
 * eForm metadata hints of the record.
 */
public class EFormAsset extends NSRecordAsset {
    private final String _docNSName;
    private final String _docDisplayName;
    private final String _isDisplayName;
    private final String _sourcePath;
    private final String _description;

    /**
     * @param parentAsset Ignored; the parent passed on is always null
     * @param rec see parent
     * @param pkg see parent
     * @param name see parent
     * @param displayName see parent
     * @param isInternal see parent
     */
    public EFormAsset(NSRecordAsset parentAsset,
                         NSRecord rec,
                         com.wm.app.b2b.server.Package pkg,
                         String name,
                         String displayName,
                         boolean isInternal) {
        // The parent asset is discarded on purpose: the superclass always receives null.
        super(null, rec, pkg, name, displayName, isInternal);
        Values hints = rec.getHints();
        // Assumes the record hints contain an eFormMetadata IData; the cast throws if that value
        // is of another type.
        IDataMap eFormMetadata = new IDataMap((IData) hints.get("eFormMetadata"));
        IDataMap docAsset = new IDataMap(eFormMetadata.getAsIData("docAsset"));

        // The document type reference needs both this qualified nsName and the display name read
        // on the next line.
        _docNSName = docAsset.getAsString("{http://namespaces.zallador.com/webMethods/metadata}nsName");
        _docDisplayName = docAsset.getAsString("name");

        IDataMap isAsset = new IDataMap(eFormMetadata.getAsIData("isAsset"));
        _isDisplayName = isAsset.getAsString("name");

        _sourcePath = eFormMetadata.getAsString("{http://namespaces.zallador.com/webMethods/metadata}sourcePath");

        _description = eFormMetadata.getAsString("description");
    }

    /**
     * Gets the source path of the eForm, if any.
     * @return see above. The source path (NEVER NULL) if the document
     * has one, null otherwise.
     */
    public String getSourcePath() {
        return _sourcePath;
    }

    /**
     * Gets the description of the document type, if any.
     * @return see above. The description (NEVER NULL) if the asset
     * has one, null otherwise.
     */
    @Override
    public String getDescription() {
        return _description;
    }

    /**
     * Gets the name of the Document Type Asset for the eForm if it has one.
     * @return see above. NULL if no Document Type is used, otherwise NOT NULL.
     */
    public String getDocNSName() {
        return _docNSName;
    }

    public String getDocDisplayName() {
        return _docDisplayName;
    }

    public String getISDisplayName() {
        return _isDisplayName;
    }

    @Override
    public void doExtraction(IExtraction extraction) throws APException {
        super.doExtraction(extraction);

        // ReferencedAsset.create may return null, for example when the eForm has no document type,
        // so the results are checked before they are added.
        ReferencedAsset docUses =
                ReferencedAsset.create("ESBDocumentTypeAsset", "ns", ".doctype", getDocNSName(), getDocDisplayName());
        // The deployed-on instance is referenced only by display name, with no namespace or node
        // name.
        ReferencedAsset isDeployedOn =
                ReferencedAsset.create("ESBInstanceAsset", null, ".is", null, getISDisplayName());

        if (docUses != null) {
            extraction.addReference(this, "Uses", docUses, false);
        }
        if (isDeployedOn != null) {
            extraction.addReference(this, "DeployedOn", isDeployedOn, false);
        }

        if (getSourcePath() != null) {
            // setLiteral is used for the source path, while the description goes through
            // addLiteral.
            extraction.setLiteral(this,
                    "{http://namespaces.zallador.com/webMethods/metadata}sourcePath",
                    getSourcePath());
        }

        if (getDescription() != null) {
            extraction.addLiteral(this, "description", getDescription());
        }
    }

    @Override
    protected String onJAXRClassification() {
        return "BPMEFormAsset";
    }

    @Override
    public AssetType getType() {
        return AssetType.BPME_FORM;
    }

    @Override
    public ProductType getProductType() {
        return ProductType.WEBMETHODS_BPM;
    }

    /** Builds the origin URIs for the object: 'eform://(source path)'.
     */
    @Override
    public List<String> getOriginURIs() {
        List<String> originURIs = new ArrayList<String>();

        if (_sourcePath != null) {
            final StringBuilder sb = new StringBuilder();
            sb.append("eform://");
            sb.append(_sourcePath);
            final String eformURI = sb.toString();
            originURIs.add(eformURI);
        }

        return originURIs;
    }

    /**
     * Sets the properties of the registry bean instance corresponding to
     * this document. Document-specific overload; calls the superclass implementation first.
     * @param docBean The document bean to fill in.
     */
    @Override
    public void setBean(BeanExtraction beanExtr, IS_Type_Definition docBean) throws BeanExtractionException {
        super.setBean(beanExtr, docBean);
        // Runs after the superclass so the eForm description replaces whatever the superclass set.
        docBean.setDescription(_description);
    }
}
