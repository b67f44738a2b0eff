/*
 * Runs the gRPC Add call as a service. It takes the stream observer and request record from the
 * pipeline, invokes sample.math:addInts with that record, and sends the result's value string back
 * as one StringValue before completing the stream.
 */
package grpcmath;

import com.google.protobuf.StringValue;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import io.grpc.stub.StreamObserver;

/** The Java service of the test package that the gRPC method Add runs: sample.math:addInts over its input record. */
public final class calc {

    @SuppressWarnings("unchecked")
    public static final void addInts(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        StreamObserver<Object> out = (StreamObserver<Object>) IDataUtil.get(c, "streamObserver");
        IData in = IDataUtil.getIData(c, "inputRecord");
        c.destroy();
        try {
            IData sum = Service.doInvoke(NSName.create("sample.math:addInts"), in);
            out.onNext(StringValue.of(IDataUtil.getString(sum.getCursor(), "value")));
            out.onCompleted();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
