package com.zallador.is.rest;

import com.zallador.is.rest.openapi.OpenAPIUtils;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.net.HTTPMethod;
import com.wm.util.Values;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 
 * FlowGenerator.java
 * 
 * These are some utility methods for creating flowservices from the RAD
 * processing
 * 
 */
public final class FlowGenerator {	

    /**
     * This is the exit-on value for sequences; a failing step ends only the enclosing sequence.
     */
    public static final String SEQUENCE_EXITON_FAILURE = "failure";
    public static final String BRANCH_ON = "/code";
    /**
     * Flow branch label for the fallback case that runs when no other label matches.
     */
    public static final String $DEFAULT = "$default";
    public static final String STRING_CODE = "code";
    public static final String STRING_PHRASE = "phrase";
    public static final String SERVICE_CLEAR_PIPELINE = "pub.flow:clearPipeline";
    public static final String SERVICE_OPENAPI_INVOKE = "wm.server.openapi:invoke";
    public static final String FIELD_PRESERVE = "preserve";    
    private static final String FIELD_PATH = "path";    
    private static final String FIELD_HTTP_METHOD = "httpMethod";    
    private static final String FIELD_RADNAME = "radNamespace";
    public static final String HTTP_STATUS_DEFAULT = "default";    
    

    private FlowGenerator() {
    }

    /**
     * Create a flow sequence node
     * 
     * @param name
     *            Name of the node
     * @param exitOn
     *            Failure or other
     * 
     * @return A FlowSequence node
     */
    public final static FlowSequence createFlowSequence(String name, String exitOn) {

        // exit-on is given in the Values before construction because FlowSequence reads its
        // settings from them.
        Values vals = new Values();
        vals.put("exit-on", exitOn);
        FlowSequence fseq = new FlowSequence(vals);
        fseq.setName(name);
        return fseq;
    }

    public final static FlowInvoke generateFlowInvokeSvc(String svcName) {

        NSName name = NSName.create(svcName);
        FlowInvoke finvoke = new FlowInvoke(new Values());
        finvoke.setService(name);
        return finvoke;
    }

    public final static FlowMapSet getFlowMapSet(String name, int type,
            int dim, Object value) {

        FlowMapSet fms = new FlowMapSet(new Values());
        fms.setField(name, type, dim);
        fms.setInput(value);
        return fms;
    }

    /**
     * Create a flow branch node
     * 
     * @param branchOn
     * @return
     */
    public final static FlowBranch createFlowBranch(String branchOn) {

        FlowBranch fb = null;
        // Returns null for a null or empty switch expression, so callers must check before adding
        // the node.
        if (branchOn != null && !branchOn.isEmpty()) {
            Values vals = new Values();
            vals.put("switch", branchOn);
            fb = new FlowBranch(vals);
        }
        return fb;
    }

    /**
     * Generate a default sequence with clearPipeline invocation
     * 
     * @return
     */
    public final static FlowSequence generateDefaultSequence() {

        FlowSequence fseq = createFlowSequence($DEFAULT, SEQUENCE_EXITON_FAILURE);
        // Keeps only code and phrase, so the default path drops everything else from the pipeline.
        String[] preserve = { "code", "phrase" };
        FlowInvoke finvokeCP = generateClearPipelineInvokeSvc(preserve);
        fseq.addNode(finvokeCP);
        return fseq;
    }

    /**
     * Create ClearPipelint Invoke node.
     * 
     * @param preserve
     *            Values to preserve
     * 
     * @return A FlowInvoke node
     */
    public final static FlowInvoke generateClearPipelineInvokeSvc(String[] preserve) {

        // The input map is always set, even when it is empty, so a null preserve list yields a
        // clearPipeline call with no preserve field.
        FlowInvoke finvokeCP = generateFlowInvokeSvc(SERVICE_CLEAR_PIPELINE);

        FlowMap fmapCP = new FlowMap(new Values());

        // Tell clearPipeline which fields to preserve
        if (preserve != null) {
            FlowMapSet fmapsetCP = new FlowMapSet(new Values());
            // The arguments 1 and 1 mean a string-typed field with dimension 1, so the preserve
            // names are passed as a string list.
            fmapsetCP.setField(FIELD_PRESERVE, 1, 1);
            fmapsetCP.setInput(preserve);
            fmapCP.addNode(fmapsetCP);
        }
        finvokeCP.setInputMap(fmapCP);
        return finvokeCP;
    }

    /**
     * Return basic flow map object
     * 
     * @return
     */
    public static FlowMap getRestClientOutputFlowMap() {

        FlowMap fm = new FlowMap(new Values());

        return fm;
    }

    /**
     * Create a FlowBranch with evaluate-labels
     * 
     * @return
     */
    public final static FlowBranch createFlowBranchEval() {

        // evaluate-labels makes each child sequence name act as a condition, such as "code = 200",
        // rather than a literal value to match.
        FlowBranch fb = null;
        Values vals = new Values();
        vals.put("evaluate-labels", Boolean.valueOf(true));
        fb = new FlowBranch(vals);

        return fb;
    }
    /**
     * Build a FlowInvoke to wm.server.openapi:invoke for future invocations
     * 
     * @return
     */
    public final static FlowInvoke generateOpenAPIInvokeSvc(String path, HTTPMethod method, String radNSName) {

        FlowInvoke finvokeRC = generateFlowInvokeSvc(SERVICE_OPENAPI_INVOKE);
        finvokeRC.setInputMap(getOpenAPIInvokeInput(path, method, radNSName));
        finvokeRC.setOutputMap(getRestClientOutputFlowMap());
        return finvokeRC;
    }

    /**
     * Path and httpMethod are always set. radNamespace uses setOverwrite(false), so an existing
     * pipeline value is kept and the generated one is only a default.
     */
    private static FlowMap getOpenAPIInvokeInput(String path, HTTPMethod method, String radNSName) {
        
        FlowMap fm = new FlowMap(new Values());
        fm.addNode(getFlowMapSet(FIELD_PATH, 1, 0, path));
        fm.addNode(getFlowMapSet(FIELD_HTTP_METHOD, 1, 0, method.name()));
        FlowMapSet radMapSet = getFlowMapSet(FIELD_RADNAME, 1, 0, radNSName);
        radMapSet.setOverwrite(false);
        fm.addNode(radMapSet);
        return fm;
    }

    /**
     * Generate a branch node with the appropriate switches used to evaluate
     * response codes. Assumes /code has been set.
     * 
     * @return FlowBranch with subnodes
     */
    public final static FlowBranch generateOpenAPIBranchSequence(ApiResponses responses, NSRecord output, OpenAPI openAPI) {
        // Branch labels are evaluated as expressions, so each child's name produced by getSeqName
        // is the condition it runs under.
        FlowBranch branch = FlowGenerator.createFlowBranchEval();
        boolean defaultBranch = true;
            // Sorting puts explicit codes ahead of range keys, because digits sort before letters
            // ("200" comes before "2XX"), and "default" comes last. That way, with labels tested
            // in order, exact codes win over ranges.
            List<String> sortedCodes = responses.keySet().stream().sorted().collect(Collectors.toList());
            
            for (String httpStatus: sortedCodes) {
                ApiResponse response = responses.get(httpStatus);
                //resolve response definition if needed
                if (response.getContent()==null && response.get$ref()!=null)
                    response = OpenAPIUtils.getResponseRecursively(response, openAPI);
                // Only create branches for responses with content
                if (response.getContent()!=null) {
                            
                    // If the spec defines its own default response that has content, the generated
                    // clearPipeline-only $default sequence is not added.
                    if (httpStatus.equals(HTTP_STATUS_DEFAULT))
                        defaultBranch=false;
                    // build switch based on httpStatus
                    String seqName = getSeqName(httpStatus);
                    FlowSequence fseq = FlowGenerator.createFlowSequence(seqName, FlowGenerator.SEQUENCE_EXITON_FAILURE);
                    fseq.addNode(generateResponseFlowMap(httpStatus, output));
                    // clear pipeline on exit
                    fseq.addNode(FlowGenerator.generateClearPipelineInvokeSvc(new String[] {"code", "phrase", httpStatus}));
                    branch.addNode(fseq);
                }
            }
        // add the $default sequence if needed
        if (defaultBranch)
            branch.addNode(FlowGenerator.generateDefaultSequence());
            
        return branch;
    }

    /**
     * @param httpStatus
     * @return
     */
    private static String getSeqName(String httpStatus) {
        // For example, "404" becomes "code = 404" and "4XX" becomes "code >= 400 && code <= 499".
        // A string containing "XX" other than 1XX to 5XX stays unchanged as the label.
        String seqName = httpStatus;
        if (httpStatus.equals("default"))
            seqName = FlowGenerator.$DEFAULT;
        else if (httpStatus.contains("XX")) {
            if ("1XX".equals(httpStatus))
                seqName = "code >= 100 && code <= 199";
            else if ("2XX".equals(httpStatus))
                seqName = "code >= 200 && code <= 299";
            else if ("3XX".equals(httpStatus))
                seqName = "code >= 300 && code <= 399";
            else if ("4XX".equals(httpStatus))
                seqName = "code >= 400 && code <= 499";
            else if ("5XX".equals(httpStatus))
                seqName = "code >= 500 && code <= 599";
        } else    
            seqName = FlowGenerator.STRING_CODE+" = "+httpStatus;
        return seqName;
    }
    
    /**
     * Generate a map that copies the response into the output field for the
     * given status
     * 
     * @param to name of the output field
     * @param output output record holding the field
     * 
     * @return A FlowMap
     */
    private final static FlowMap generateResponseFlowMap(String to, NSRecord output) {

        FlowMap fmap = new FlowMap(new Values());
        if (to != null) {
            // This assumes the output field with this name is a record; a field of any other type
            // would cause a ClassCastException here.
            NSRecord statusField = (NSRecord)output.getFieldByName(to);
            if (statusField != null) {
                // The copy is added only when the status record has at least one child field;
                // otherwise the map is empty.
                NSField field = statusField.getField(0);
                if (field !=null) {
                    FlowMapCopy fmc = new FlowMapCopy(null);
                    // The arguments 3 and 2 give the source and target field types; the whole
                    // response is copied into the status-named output field.
                    fmc.setMapFrom("response", 3,0);
                    fmc.setMapTo(to, 2, 0);
                    fmap.addNode(fmc);
                }
            }
        }
        return fmap;
    }
}
