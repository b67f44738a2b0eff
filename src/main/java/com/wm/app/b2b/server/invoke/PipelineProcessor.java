package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.ServerException;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * The step of the invoke chain for a service's pipeline option (pipeline_option in its node.ndf),
 * on when watt.server.pipeline.processor is true. Option 1 (the default) runs the service with the
 * pipeline as given; 2 saves the pipeline before the service runs; 3 runs it with the saved
 * pipeline in place of the given one; 4 merges the saved pipeline into the given one. The file is
 * the service's pipeline_filename, else its full name with ".xml", in the home's pipeline folder.
 */
public class PipelineProcessor implements InvokeChainProcessor {

    public static final int PIPELINE_NONE = 1;
    public static final int PIPELINE_SAVE = 2;
    public static final int PIPELINE_RESTORE_OVERRIDE = 3;
    public static final int PIPELINE_RESTORE_MERGE = 4;

    public static boolean isPipelineProcessorEnabled() {
        return Config.getBooleanProperty(true, "watt.server.pipeline.processor");
    }

    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        int option = se.getPipelineOption();
        if (option > PIPELINE_NONE && option <= PIPELINE_RESTORE_MERGE && pipeline != null) {
            File file = new File(Server.getResources().getPipelineDir(),
                    se.hasPipelineFileName() ? se.getPipelineFileName() : se.getNSName().getFullName() + ".xml");
            try {
                if (option == PIPELINE_SAVE) {
                    try (OutputStream os = new FileOutputStream(file)) {
                        new IDataXMLCoder().encode(os, pipeline);
                    }
                } else {
                    IData saved;
                    try (InputStream is = new FileInputStream(file)) {
                        saved = new IDataXMLCoder().decode(is);
                    }
                    if (option == PIPELINE_RESTORE_OVERRIDE) {
                        IDataCursor c = pipeline.getCursor();
                        while (c.first()) {
                            c.delete();
                        }
                        c.destroy();
                    }
                    IDataUtil.merge(saved, pipeline);
                }
            } catch (Exception e) {
                throw new ServerException(e);
            }
        }
        if (chain.hasNext()) {
            ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
        }
    }
}
