package com.wm.app.b2b.server.grpc;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLSession;

/**
 * Server interceptor of the gRPC listener: it takes the caller's basic credentials from the
 * "authorization" header and the TLS session of the call, and puts them in the call's context,
 * where GRPCExecutorParms reads them to log the caller in.
 */
public class GRPCAuthInterceptor implements ServerInterceptor {

	public static final Context.Key<SSLSession> SSL_SESSION_CONTEXT = Context.key("grpc-ssl-session");
	public static final Context.Key<String> AUTH_USER_CONTEXT = Context.key("grpc-auth-user");
	public static final Context.Key<String> AUTH_PASS_CONTEXT = Context.key("grpc-auth-pass");

	static final Metadata.Key<String> AUTHORIZATION =
			Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

	@Override
	public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
			ServerCallHandler<ReqT, RespT> next) {
		Context ctx = Context.current();
		SSLSession ssl = call.getAttributes().get(Grpc.TRANSPORT_ATTR_SSL_SESSION);
		if (ssl != null) {
			ctx = ctx.withValue(SSL_SESSION_CONTEXT, ssl);
		}
		String auth = headers.get(AUTHORIZATION);
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			String decoded;
			try {
				decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				decoded = null;
			}
			int colon = decoded == null ? -1 : decoded.indexOf(':');
			if (colon >= 0) {
				ctx = ctx.withValue(AUTH_USER_CONTEXT, decoded.substring(0, colon))
						.withValue(AUTH_PASS_CONTEXT, decoded.substring(colon + 1));
			}
		}
		return Contexts.interceptCall(ctx, call, headers, next);
	}
}
