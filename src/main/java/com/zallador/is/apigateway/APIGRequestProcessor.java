package com.zallador.is.apigateway;

/**
 * The request mediation of API Gateway, registered with APIGHandler: tells which requests it
 * mediates, and mediates them.
 */
public interface APIGRequestProcessor {

    boolean isMediatorRequest(String requestUrl);

    /** Mediates the request of the state and returns the state holding the response. */
    APIGState processRequest(APIGState state);
}
