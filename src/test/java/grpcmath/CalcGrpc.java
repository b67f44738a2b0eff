package grpcmath;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Mixin;
import com.google.protobuf.StringValue;
import io.grpc.MethodDescriptor;
import io.grpc.ServiceDescriptor;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * In the place of the classes that a package's gRPC descriptor generates from its .proto: service
 * grpcmath.Calc, method Add from a message of two strings (Mixin: name, root) to one (StringValue).
 */
public final class CalcGrpc {

    public static final MethodDescriptor<Mixin, StringValue> ADD = MethodDescriptor.<Mixin, StringValue>newBuilder()
            .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("grpcmath.Calc/Add")
            .setRequestMarshaller(new Proto<Mixin>(Mixin.getDefaultInstance()))
            .setResponseMarshaller(new Proto<StringValue>(StringValue.getDefaultInstance())).build();

    public static ServiceDescriptor getServiceDescriptor() {
        return ServiceDescriptor.newBuilder("grpcmath.Calc").addMethod(ADD).build();
    }

    static final class Proto<T extends Message> implements MethodDescriptor.PrototypeMarshaller<T> {
        private final T prototype;

        Proto(T prototype) {
            this.prototype = prototype;
        }

        public T getMessagePrototype() {
            return prototype;
        }

        @SuppressWarnings("unchecked")
        public Class<T> getMessageClass() {
            return (Class<T>) prototype.getClass();
        }

        public InputStream stream(T value) {
            return new ByteArrayInputStream(value.toByteArray());
        }

        @SuppressWarnings("unchecked")
        public T parse(InputStream in) {
            try {
                return (T) prototype.getParserForType().parseFrom(in);
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
