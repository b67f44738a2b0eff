package wm.server;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.PathItem;
import com.wm.net.HTTPMethod;
import com.zallador.is.rest.openapi.consumer.ClientRequest;
import com.zallador.is.rest.openapi.consumer.InputValidator;
import com.zallador.is.rest.openapi.consumer.InvokeResponse;
import java.util.Optional;

/**
 * Services of the server's system package WmRoot (interface wm.server.openapi) that the consumer
 * services of an OpenAPI document (OpenAPIConnectorBuilder) invoke.
 */
public final class openapi {

    /**
     * Calls the operation (path, httpMethod) of the consumer descriptor radNamespace with the
     * generated service's inputs (serverURL, params, requestBody, contentType, accept, auth,
     * secure, timeout) through pub.client:http; answers code, phrase, response (the body as the
     * operation's response of that code describes it) and headers.
     */
    public static void invoke(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String path = IDataUtil.getString(c, ClientRequest.INPUT_KEY_PATH);
        String method = IDataUtil.getString(c, ClientRequest.INPUT_KEY_METHOD);
        String radName = IDataUtil.getString(c, "radNamespace");
        Optional<IData> params = Optional.ofNullable(IDataUtil.getIData(c, ClientRequest.INPUT_KEY_PARAMS));
        Optional<IData> body = Optional.ofNullable(IDataUtil.getIData(c, ClientRequest.INPUT_KEY_REQUEST_BODY));
        Optional<IData> auth = Optional.ofNullable(IDataUtil.getIData(c, ClientRequest.INPUT_KEY_AUTH));
        IData secure = IDataUtil.getIData(c, ClientRequest.INPUT_KEY_SECURE);
        String accept = IDataUtil.getString(c, ClientRequest.INPUT_KEY_ACCEPT);
        NSNode node = radName == null ? null : Namespace.current().getNode(NSName.create(radName));
        if (!(node instanceof NSConsumerDescriptor)) {
            throw new ServiceException("No OpenAPI consumer descriptor " + radName);
        }
        NSConsumerDescriptor rad = (NSConsumerDescriptor) node;
        PathItem item = rad.getPaths().get(path);
        Operation op = item == null || method == null ? null : item.getOperations().get(HTTPMethod.valueOf(method));
        if (op == null) {
            throw new ServiceException("No operation " + method + " " + path + " in " + radName);
        }
        try {
            InputValidator.validate(pipeline, Namespace.getService(op.getServiceNSName()));
            ClientRequest request = new ClientRequest.Builder(Optional.of(op), IDataUtil.getString(c, ClientRequest.INPUT_KEY_SERVER_URL),
                    path, method, params, rad.getUntitledPrefix()).addQueryString(params).headerParams(params).cookieParams(params)
                    .bodyData(IDataUtil.getString(c, ClientRequest.INPUT_KEY_CONTENT_TYPE), body).addProduces(accept).buildAuth(auth, rad)
                    .trustStore(secure == null ? null : IDataUtil.getString(secure.getCursor(), ClientRequest.INPUT_KEY_SECURE_TRUSTSTORE))
                    .timeout(IDataUtil.getString(c, ClientRequest.INPUT_KEY_TIMEOUT)).build();
            IData response = Service.doInvoke("pub.client", "http", request.getAsData());
            InvokeResponse.Builder answer = new InvokeResponse.Builder(response, rad.getUntitledPrefix());
            if (accept != null) {
                answer.body(accept, Optional.of(op));
            }
            IDataUtil.merge(answer.build().getAsData(), pipeline);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }
}
