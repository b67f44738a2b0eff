/*
 * Models a web service descriptor node as a registry asset and, when its bean is filled, links
 * that bean to a matching web service entry in the registry. The constructor captures the
 * descriptor's dependencies and WSDL URL, plus the written WSDL text when the package manager is
 * online, and doExtraction passes the URL and the text on as literals. setBean fills the common
 * fields through the superclass, sets the aspect, and lets the subclass add binding info. It then
 * picks a publishing path by WSD type: publish the WSDL, add an implements or uses link, or queue
 * a service id in the delete list that getWSToDelete returns. Static helpers read the linked
 * service ids back from stored beans and retract them by id.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.Key;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.zallador.is.metadata.beans.Service;
import com.zallador.is.metadata.centrasite.QueryRunner;
import com.zallador.is.metadata.centrasite.WSDLPublisher;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AspectType;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.is.metadata.util.APLog;
import com.zallador.metadata.Registry;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.WSDescriptorRef;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.namespace.QName;

/**
 * An asset of type NSWSDescriptor. A WSD can be a provider or a consumer, so
 * the respective properties of a WSD will be used accordingly.
 * 
 * When set in a bean, we need asset specific information. This is handled by
 * {@link setBindingInfoProperties}.
 */
public abstract class WSDAsset extends ServiceInterface {
	public static final String WSD_URI_ROOT = "uri://is/ns/.wsd/";
	/**
	 * Read once in the constructor; publishWSDL_Provider publishes the WSDL from this URL.
	 */
	private final String _wsdlUrl;
	/**
	 * Stays null when the package manager is offline, and becomes the empty string when writing
	 * the WSDL throws, so doExtraction can pass either value as wsdlSourceString.
	 */
	private String _wsdl;
	/**
	 * Dependencies captured at construction; getWSDReferences hands out a clone so callers cannot
	 * replace entries in this array.
	 */
	private NSReference[] _references;
	/**
	 * Ids of registry web services that removeWS has unlinked; getWSToDelete returns this list
	 * itself rather than a copy, so callers see later additions.
	 */
	private List<String> webSvcsToBeDeleted;

	public WSDAsset(NSWSDescriptor wsd, com.wm.app.b2b.server.Package pkg) {
		super(wsd, pkg);
		this.webSvcsToBeDeleted = new ArrayList<String>();
		_references = WSDescriptorRef.getDependencies(wsd);
		_wsdlUrl = wsd.getWSDLURL();
		if (!PackageManager.isOffline()) {
			try {
				_wsdl = wsd.writeWSDL();
			} catch (Exception e) {
				// ignore...not fatal
				_wsdl = "";
			}
		}
	}

	public NSReference[] getWSDReferences() {
		// A null array passes through as null; otherwise the caller gets a shallow copy of the
		// array.
		return _references == null ? null : (NSReference[]) _references.clone();
	}

	public String getWSDLURL() {
		return _wsdlUrl;
	}

	public String getWSDL() {
		return _wsdl;
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.WSD;
	}

	@Override
	protected String onJAXRClassification() {
		return "ESBWSDAsset";
	}

	@Override
	public void doExtraction(IExtraction extraction) throws APException {
		super.doExtraction(extraction);
		// throws into the extraction process enough info
		// so others can analyse our WSDL at a later stage
		extraction.addLiteral(this, "wsdlSourceURI", getWSDLURL());
		extraction.addLiteral(this, "wsdlSourceString", getWSDL());
	}

	@Override
	public AssetType getType() {
		return AssetType.WEB_SERVICE_DESCRIPTOR;
	}

	/**
	 * Consumer or provider
	 */
	public AspectType getAspectType() {
		// Defaults to consumer, and only an inbound descriptor counts as provider; the consumer
		// and provider subclasses override this with a fixed answer.
		AspectType atype = AspectType.CONSUMER;
		NSWSDescriptor wsd = (NSWSDescriptor) getNode();
		if (wsd.isInbound())
			atype = AspectType.PROVIDER;
		return atype;
	}

	@Override
	public String getOriginURI() {
		NSWSDescriptor wsd = (NSWSDescriptor) getNode();
		return wsd.getOriginURI();
	}

	@Override
	public Class<? extends RegistryBean> getBeanClass() {
	    return REGISTRY_BEAN_CLASS;
	}
	
	public List<String> getWSToDelete() {
		return this.webSvcsToBeDeleted;
	}
	
	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean)
			throws BeanExtractionException {
		IS_Service_Interface wsdBean = (IS_Service_Interface) bean;
		setBean(beanExtr, wsdBean);
	}
	
	
	@Override
	public void setBean(BeanExtraction beanExtr, IS_Service_Interface wsdBean)
			throws BeanExtractionException {
		
		super.setBean(beanExtr, wsdBean);
		// The aspect is stored on the bean here; getWSDCentraSiteGUID later reads it to decide
		// whether the linked service sits in the uses list or the implements list.
		wsdBean.setConsumer_Provider_Aspect(getAspectType().getAsConcept(
				beanExtr));

		/* Bean specific props */
		setBindingInfoProperties(wsdBean);
		
		NSWSDescriptor wsd = (NSWSDescriptor) this.getNode();
		// Type 2 takes the WSDL-first path, type 1 takes the code-first path with the service
		// looked up first, and every other value is handled as a consumer, which only adds a uses
		// link.
		int wsdType = wsd.getWSDType();
		try{
			/* WSDL First Provider	*/
			if(wsdType == 2){
				publishWSDL_WSDLFirstProvider(beanExtr, wsdBean);
			}else if(wsdType == 1){ // code first provider
				Service csWebService = getExistingWebService(beanExtr);
				publishWSDL_BothProviders(beanExtr, wsdBean, csWebService);
			}else{
				publishWSDL_Consumer(beanExtr, wsdBean);
			}
		}catch(Exception e){
			// Any failure while publishing or linking, APException included, is wrapped, so
			// setBean only ever throws BeanExtractionException.
			throw new BeanExtractionException(e);
		}

	}


	/**
	 * A public descriptor publishes and links. A non-public descriptor with an existing service
	 * has that link removed and the service queued for deletion, and with no service nothing
	 * happens.
	 */
	private void publishWSDL_BothProviders(BeanExtraction beanExtr, IS_Service_Interface wsdBean, Service csWebService) throws APException {
		NSWSDescriptor wsd = (NSWSDescriptor) this.getNode();
		if (wsd.isPublic()) {
			publishWSDL_Provider(beanExtr, wsdBean, csWebService);
		}else{
			if(csWebService != null){
				removeWS(beanExtr, wsdBean, csWebService);
			}
		}
	}

	private void publishWSDL_WSDLFirstProvider(BeanExtraction beanExtr, IS_Service_Interface wsdBean) throws APException {
		/* WSDL First Provider	*/
		Service csWebService = getExistingWebService(beanExtr);
		// A WSDL-first provider whose service is already in the registry is only linked, not
		// republished; only when no service is found does it go on to the public or non-public
		// handling, with no service passed in.
		if (csWebService == null) {
				publishWSDL_BothProviders(beanExtr, wsdBean, null);
		} else {
				this.createImplementsRelationship(wsdBean, csWebService);
		}
		
	}

	private void removeWS(BeanExtraction beanExtr, IS_Service_Interface wsdBean, Service csWebService) {
		// Only services whose product list holds exactly the integration server concept are
		// unlinked and queued; services that also list other products are left alone.
		if (productIsIS(beanExtr, csWebService)) {
			/* delete the WS */
			this.removeImplementsRelationship(wsdBean, csWebService);
			Key key = csWebService.getKey();
			// Only the id is recorded here; the deletion itself is left to whoever reads
			// getWSToDelete.
			this.webSvcsToBeDeleted.add(key.getId());
		}
	}

	private void publishWSDL_Provider(BeanExtraction beanExtr, IS_Service_Interface wsdBean, Service csWebService) throws APException {
		NSWSDescriptor wsd = (NSWSDescriptor) this.getNode();
		if (wsd.isPublic()) {
			// The WSDL is published from its URL before any lookup. When no service was passed in,
			// the service is then looked up by QName, and if that finds nothing the link step does
			// nothing.
			WSDLPublisher pub = new WSDLPublisher(beanExtr);
			pub.publish(_wsdlUrl);
			if (csWebService == null) {
				csWebService = getExistingWebServiceByName(beanExtr);
			}
			this.createImplementsRelationship(wsdBean, csWebService);
		}
	}

	private void publishWSDL_Consumer(BeanExtraction beanExtr, IS_Service_Interface wsdBean) throws APException {
			// Consumers never publish; they only get a uses link, and only when the service
			// already exists in the registry.
			Service csWebService = getExistingWebService(beanExtr);
			if (csWebService != null) {
				try {
					createUsesRelationship(wsdBean, csWebService);
				} catch (Exception e) {
					throw new APException(e);
				}
			}
	}

	/**
	 * Adds the service to the implements collection unless an entry with the same key id is
	 * already there, so repeated extraction does not duplicate the link. For example, with entries
	 * a and b and service id b, the loop stops at b and nothing changes; with id c, c is appended.
	 * A null service is ignored, and null entries in the collection are skipped.
	 */
	private void createImplementsRelationship(IS_Service_Interface wsdBean, Service csWebService) throws APException {
		if (csWebService != null) {
			/* find the implements colection, and add in if it doesn't have it already */
			Key key = csWebService.getKey();
			String wsid = key.getId();

			boolean relationshipAlreadyImplemented = false;

			Collection<RegistryBean> implementedBeans = wsdBean.getImplements();
			if (implementedBeans != null) {

				for (RegistryBean implementedBean : implementedBeans) {
					if (implementedBean != null) {
						Key implKey = implementedBean.getKey();
						if (implKey.getId().equals(wsid)) {
							// our target WS is alrady implemented...
							relationshipAlreadyImplemented = true;
							break;
						}
					}
				}

			}

			if (!relationshipAlreadyImplemented) {
				if (implementedBeans == null) {
					// need to create a new collection...
					implementedBeans = new ArrayList<RegistryBean>();
				}
				((Collection) implementedBeans).add(csWebService);

				// setImplements is called after the add so the bean holds the new list even when
				// getImplements had returned null.
				wsdBean.setImplements(implementedBeans);
			}
			
		}
	}

	/**
	 * Removes only the first entry whose key id matches.
	 */
	private void removeImplementsRelationship(IS_Service_Interface wsdBean, Service csWebService) {
		/* find the implements colection, and remove it */
		Key key = csWebService.getKey();
		String wsid = key.getId();

		Collection<RegistryBean> implementedBeans = wsdBean.getImplements();

		for (RegistryBean implBean : implementedBeans) {
			Key implKey = implBean.getKey();
			if (implKey.getId().equals(wsid)) {
				implementedBeans.remove(implBean);
				// Breaking right after the removal means iteration does not continue over the
				// collection it just changed.
				break;
			}
		}
	}

	/**
	 * Applies the same duplicate check by key id as createImplementsRelationship, but to the uses
	 * collection, and passes the same collection back through setUses after adding.
	 */
	private void createUsesRelationship(IS_Service_Interface wsdBean, Service csWebService) throws APException {
		
		if (csWebService != null) {
			/* find the uses colection, and add in if it doesn't have it already */
			Key key = csWebService.getKey();
			String wsid = key.getId();

			boolean relationshipAlreadyImplemented = false;

			Collection<RegistryBean> usedBeans = wsdBean.getUses();
            
			for (RegistryBean usedBean : usedBeans) {
				Key usedKey = usedBean.getKey();
				if (usedKey.getId().equals(wsid)) {
					// our target WS is alrady implemented...
					relationshipAlreadyImplemented = true;
					break;
				}
			}

			if (!relationshipAlreadyImplemented) {
				((Collection) usedBeans).add(csWebService);
				wsdBean.setUses(usedBeans);
			}
		}
	}

	private String getCentraSiteID() {
		String id = null;

		String originURI = getOriginURI();
		if (originURI != null) {
			String[] parts = originURI.split("://");
			if ((parts.length == 2) && (parts[0].equalsIgnoreCase("centrasite"))) {
				id = parts[1];
			}
		}

		return id;
	}

	private Service getExistingWebService(BeanExtraction beanExtr) throws APException {
		// look for a web service with:
		// 1. the CentraSite id from the origin URI
		// 2. otherwise the same namespace and local name
		Service service = null;
		String id = getCentraSiteID();
		if (id != null) {
			Registry reg = beanExtr.getBeanRegistry();
			service = (Service) reg.read((Class<? extends RegistryBean>) (Class) Service.class, id);
		}

		// The name fallback runs both when the origin URI carries no id and when reading by that
		// id returns null.
		if (service == null) {

			service = getExistingWebServiceByName(beanExtr);
		}

		return service;
	}

	private Service getExistingWebServiceByName(BeanExtraction beanExtr) throws APException {
		Service service = null;
		QName qName = getWebServiceQName();
		if (qName != null) {
			String namespace = qName.getNamespaceURI();
			String localNm = qName.getLocalPart();

			QueryRunner qr = new QueryRunner(beanExtr);
			List<? extends RegistryBean> beans = null;
			try{
				beans = qr.run(namespace, localNm);
			}catch(Exception e){
				throw new APException(e);
			}

			// When the query matches several services only the first is used; a null QName, a null
			// result or an empty list gives null.
			if (beans != null){
				if(!beans.isEmpty()){
					service = (Service) beans.get(0);  
				}
			}
		}

		return service;
	}

	private QName getWebServiceQName() {
		NSWSDescriptor wsd = (NSWSDescriptor) this.getNode();

		QName qName = null;
		// Type 3 descriptors name their service through the external service name; all other types
		// use the service name.
		if (wsd.getWSDType() == 3) {
			qName = wsd.getExternalServiceName();
		} else {
			qName = wsd.getServiceName();
		}
		return qName;
	}

	private boolean productIsIS(BeanExtraction beanExtr, Service webService) {
		Concept is = ProductType.WEBMETHODS_INTEGRATION_SERVER.getAsConcept(beanExtr);
		Collection<Concept> products = webService.getProduct();

		// True only when the service lists exactly one product and that product equals the
		// integration server concept; an empty or multi-product list gives false.
		return (products.size() == 1) && products.contains(is);
	}

	public static boolean isWSD(Asset asset) {
		AssetType type = asset.getType();
		return type.equals(AssetType.WEB_SERVICE_DESCRIPTOR);
	}
	
	/**
	 * Type concepts are matched by name rather than by object, and beans of any other class are
	 * never counted as descriptors.
	 */
	public static boolean isWSD(RegistryBean bean, BeanExtraction beanExtr){
		boolean iswsd =  false;
		if(bean instanceof IS_Service_Interface){
			Concept wsdType = AssetType.WEB_SERVICE_DESCRIPTOR.getAsConcept(beanExtr);
			Concept type = ((IS_Service_Interface) bean).getType_of_IS_Service_Interface();
			iswsd = type.getName().equals(wsdType.getName());
		}
		return iswsd;
	}
	
	/**
	 * Adds the linked service id to the caller's collection; a bean with no linked service is
	 * logged at trace level and skipped.
	 */
	public static void saveWSForRetraction(RegistryBean bean, BeanExtraction beanExtr, Collection<String> wsvcsForRetract){
		
		String guid = getWSDCentraSiteGUID(bean, beanExtr);
		if(guid == null){
			APLog.trace("no guid for bean: "+bean);
		}else{
			wsvcsForRetract.add(guid);
		}
	}
	
	public static void retractWebServices(BeanExtraction beanExtr, Collection<String> wsvcsToRetract) throws APException{
		WSDLPublisher publisher = new WSDLPublisher(beanExtr);
		
		// Every collected id is retracted in iteration order through one shared publisher.
		for (String wsid : wsvcsToRetract){
			/* retract by id */
			publisher.retractByID(wsid);
		}
	}
	
	/**
	 * Reads the uses list for consumer-aspect beans and the implements list for any other aspect,
	 * then returns only the id of that list's first element. The bean must be an
	 * IS_Service_Interface.
	 */
	public static String getWSDCentraSiteGUID(RegistryBean bean, BeanExtraction beanExtr){
		/* go try and get the guid for this wsd */
		String id = null;  /* id of bean what will be retracted */
		IS_Service_Interface siBean = (IS_Service_Interface)bean;
		Concept aspect = siBean.getConsumer_Provider_Aspect();
		Concept consumerAspect = AspectType.CONSUMER.getAsConcept(beanExtr);
		 
		/* assume a WSD can not be both a provider and a consumer */
		if(aspect.getName().equals(consumerAspect.getName())){
			
			/* if consumer, check the "uses" list */
			Collection<RegistryBean> uses = siBean.getUses();
			id = getIdFromCollection(uses);
			
		}else{
			/* if provider, check the "implements" list */
			Collection<RegistryBean> impls = siBean.getImplements();
			id = getIdFromCollection(impls);
		}
	
		return id;
	}
	
	/**
	 * Returns the key id of the first element in iteration order, or null when the collection is
	 * empty; any further elements are ignored.
	 */
	private static String getIdFromCollection(Collection<RegistryBean> coll){
		Iterator iterator = coll.iterator();
		if(iterator.hasNext()){
			RegistryBean bean = (RegistryBean)iterator.next();
			Key key = bean.getKey();
			return key.getId();
		}
		
		return null;
	}

	// Asset specific properties--sub-classes must implement
	protected abstract void setBindingInfoProperties(IS_Service_Interface wsdBean)
			throws BeanExtractionException;

	/**
	 * The returned iterator comes straight from the descriptor node.
	 */
	public ListIterator<WSBinder> getBinderList() {
		NSWSDescriptor wsd = (NSWSDescriptor) this.getNode();
		return wsd.getBinderList();
	}
}
