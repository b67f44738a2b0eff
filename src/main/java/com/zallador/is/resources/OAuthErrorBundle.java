/*
 * Supplies OAuth text for the list-bundle base: display values, client and token errors, and
 * configuration checks, each keyed by a full "ISS.0010.<code>" string. No constants are declared,
 * so callers name keys as literals, and getContents returns the single static table. Codes fall
 * into three bands: 7001 to 7004 for displayed values such as "{0} seconds" or "Never Expires",
 * 8001 to 8089 for request, client, scope and token outcomes, and 9001 to 9028 for registration
 * and setup problems. Patterns take positional {n} arguments that the caller supplies by slot
 * number.
 */
package com.zallador.is.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Declares nothing but the table and its accessor. A new OAuth message therefore only needs a row
 * with an unused code in the right band, and since no code here checks keys for uniqueness,
 * reusing a code must be avoided by hand.
 */
public class OAuthErrorBundle extends B2BListResourceBundle {

    /**
     * Overrides the base hook that provides the rows, and the inherited logic performs the key
     * search. For example, key "ISS.0010.8002" with the argument client_id should yield "client_id
     * does not identify a registered client."
     */
    protected Object[][] getContents() {
        // Hands back the static array itself, so each call and each instance share the same rows.
        return contents;
    }
    
    /**
     * Rows pair a key with a pattern. An argument may appear twice: in 8009, passing redirect_uri
     * as {0} gives "redirect_uri must match redirect_uri of the initial request." Arguments follow
     * slot numbers rather than their place in the text, so in 8006 {1} is the requested scope and
     * {0} the authorized one. Java turns the escapes \" and \\ into a quote and a backslash. If
     * the pattern is rendered with java.text.MessageFormat, a doubled '' becomes one apostrophe,
     * so 8040 lists " & ' ( ) , / : ; < > \. Row 9020 takes five arguments, {0} to {4}.
     */
    static final Object[][] contents = {
        {"ISS.0010.7001","Never Expires"},
        {"ISS.0010.7002","{0} seconds"},
        {"ISS.0010.7003", "Yes"},
        {"ISS.0010.7004", "No"},
        {"ISS.0010.8001", "{0} is required."},		
        {"ISS.0010.8002", "{0} does not identify a registered client."},		
        {"ISS.0010.8003", "{0} is required. More than one {0} is registered for this client, so one must be supplied with each request."},		
        {"ISS.0010.8004", "The supplied {0} is not registered for client {1}."},		
        {"ISS.0010.8005", "The supplied refresh token is not recognized. The access token was not refreshed."},		
        {"ISS.0010.8006", "Scope {1} does not match the authorized scope {0}. The scope must not change while the access token is refreshed."},	
        {"ISS.0010.8007", "Grant type {0} not supported."},
        {"ISS.0010.8008", "{0} does not identify a registered client."},
        {"ISS.0010.8009", "{0} must match {0} of the initial request."},
        {"ISS.0010.8010", "The response type {0} is not supported."},
        {"ISS.0010.8011", "The redirect_uri field value of {0} is not valid for the following reason: {1}"},
        {"ISS.0010.8012", "Scope name is invalid. The scope name must consist of ASCII characters in the range of 33 - 126, except the following prohibited characters: \",\\"},
        {"ISS.0010.8013", "{0} is an invalid value for the authorization code expiration interval parameter. Specify a numeric value."},
        {"ISS.0010.8014", "{0} is an invalid value for the access token expiration interval parameter. Specify a numeric value."},
        {"ISS.0010.8015", "Saved OAuth settings successfully."},
        {"ISS.0010.8016", "Error while saving OAuth settings. Error details: {0}"},
        {"ISS.0010.8017", "Remote server alias {0} specified for the authorization server does not exist on the Integration Server."},
        {"ISS.0010.8018", "Error while checking existence of remote server alias {0} used for the authorization server. Error details: {1}"},
        {"ISS.0010.8019", "Deleted scope {0} successfully."},
        {"ISS.0010.8020", "Error while deleting the scope {0}. Error details: {1}"},
        {"ISS.0010.8021", "Saved scope {0} successfully."},
        {"ISS.0010.8022", "Error while saving scope {0}. Error details: {1}"},
        {"ISS.0010.8023", "Successfully registered client {0}, version {1}."},
        {"ISS.0010.8024", "Successfully updated client {0}, version {1}."},
        {"ISS.0010.8025", "Successfully removed client {0}, version {1}."},
        {"ISS.0010.8026", "Client {0} does not exist."},
        {"ISS.0010.8027", "No redirect_uri was supplied with the initial authorization request, so it cannot be supplied with the request for an access token."},
        {"ISS.0010.8028", "Integration Server rejected this request for an access token. The client application changed the scope from {0} to {1} since the original request was approved."},		
        {"ISS.0010.8029", "The scope and client associations were updated successfully."},
        {"ISS.0010.8030", "Deleted access token {0} and refresh token {1} successfully."},
        {"ISS.0010.8031", "Deleted access token {0} successfully."},
        {"ISS.0010.8032", "Deleted refresh token {0} successfully."},
        {"ISS.0010.8033", "Deleted token {0} successfully."},
        {"ISS.0010.8034", "Error while deleting access token {0} and refresh token {1}. Error details: {2}"},
        {"ISS.0010.8035", "Error while deleting access token {0}. Error details: {1}"},
        {"ISS.0010.8036", "Error while deleting refresh token {0}. Error details: {1}"},
        {"ISS.0010.8037", "Error while deleting token {0}. Error details: {1}"},
        {"ISS.0010.8038", "The refresh token supplied with the request was not issued to this client."},
        {"ISS.0010.8039","The authorization code supplied with the request was not issued to the client."},
        {"ISS.0010.8040", "Client name is invalid. The client name cannot contain any of the following characters: \"&''(),/:;<>\\"},		
        {"ISS.0010.8041", "Client version is invalid. The client version cannot contain any of the following characters: \"&''(),/:;<>\\"},		
        {"ISS.0010.8042", "{0} is an invalid value for the Refresh Count parameter. Specify a numeric value."},
        {"ISS.0010.8043", "{0} must be {1}."},
        {"ISS.0010.8044", "Integration Server rejected the request to access this resource. The access token is either invalid or expired." },
        {"ISS.0010.8045", "Integration Server rejected the request to access this resource. The OAuth client application is not enabled." },
        {"ISS.0010.8046", "Integration Server rejected the request to access this resource. The access token's scope is insufficient to access the resource." },
        {"ISS.0010.8047", "The supplied authorization code ({0}) does not exist. Either it was never issued by this server, or it has already been used. An authorization code may only be used once." },
        {"ISS.0010.8048", "The supplied scope ({0}) is not associated with the client {1}, version {2}." },
        {"ISS.0010.8049","An error occurred while generating the access token for client {0}, version {1}. Error details: {2}" },
        {"ISS.0010.8050", "Error while connecting to the remote authorization server using the remote server alias {0}. Error details: {1}"},
        {"ISS.0010.8051", "Added external Authorization Server {0}."},
        {"ISS.0010.8052", "Updated external Authorization Server {0}."},
        {"ISS.0010.8053", "Encountered exception while reading client_secret from the secure password store: {0}."},				
        {"ISS.0010.8054", "The external Authorization Server configuration file {0} appears to contain a manually edited client_secret field. An exception was encountered while trying to transfer this value to the secure password store."},
        {"ISS.0010.8055", "Deleted external Authorization Server {0}."},
        {"ISS.0010.8056", "Cannot delete external Authorization Server {0}. It is being used as this Integration Server''s Authorization Server."},
        {"ISS.0010.8057", "External Authorization Server {0} not found."},
        {"ISS.0010.8058", "Token cannot be revoked. It was issued to another client."},
        {"ISS.0010.8059", "introspection_endpoint must be a valid URL: {0}"},
        {"ISS.0010.8060", "{0} must be {1}."},
        {"ISS.0010.8061", "Transport protocol must be {0}."},
        {"ISS.0010.8062", "The request did not contain a {0} and no scopes are defined for the client."},
        {"ISS.0010.8063", "The request includes no client credentials."},
        {"ISS.0010.8064", "{0} cannot use the client credentials grant."},
        {"ISS.0010.8065", "The scope {0} is not defined."},
        {"ISS.0010.8066", "The supplied resource owner credentials fail to validate."},
        {"ISS.0010.8067", "The authorization endpoint may not be used with a grant_type of {0}."},
        {"ISS.0010.8068", "{0} cannot use the resource owner password credentials grant."},
        {"ISS.0010.8069", "To use the client credentials grant, this client must be given ACL permissions to access the resources in the client's scopes."},
        {"ISS.0010.8070", "{0} is not a valid {1}."},
        {"ISS.0010.8071", "The external authorization server responded with: {0} {1}"},
        {"ISS.0010.8072","The authorization code supplied with the request was not issued to the client making this request."},
        {"ISS.0010.8073", "{0} cannot use the authorization code grant."},
        {"ISS.0010.8074", "{0} cannot use the implicit grant."},
		{"ISS.0010.8075", ""},
		{"ISS.0010.8076", ""},
        {"ISS.0010.8077", "Public OAuth clients must supply a client_id in the body of the request."},
        {"ISS.0010.8078", "Failed to add the scope. You must add at least one scope value."},
        {"ISS.0010.8079", "Scope {0} does not exist."},
        {"ISS.0010.8080", "{0} is incorrect."},
        {"ISS.0010.8081", "A {0} was supplied with the original request for authorization. It cannot also be supplied with the resource owner approval."},
        {"ISS.0010.8082", "A {0} is required for public clients."},
        {"ISS.0010.8083", "{0} is not supported: {1}."},
        {"ISS.0010.8084", "A {0} is required for public clients using the authorization code grant."},
        {"ISS.0010.8085", "The code_challenge_method is not supported: {0}."},
        {"ISS.0010.8086", "No scope is associated with the client. At least one scope should be associated with a client."},
        {"ISS.0010.8087", "A supplied scope is not recognized: {0}"},
        {"ISS.0010.8088", "A supplied scope is not associated with the client: {0}"},
        {"ISS.0010.8089", "{0} is too short. It must be at least 32 characters."},
        {"ISS.0010.9001", "{0} is invalid. It must be {1} or {2}."},
        {"ISS.0010.9002", "Unable to find package {0}."},
        {"ISS.0010.9003", "Invalid type {0} found in cache for scope {1}."},
        {"ISS.0010.9004", "Unable to find {0} in the namespace."},
        {"ISS.0010.9005", "{0} is not a folder, service or web service."},
        {"ISS.0010.9006", "URI {0} does not use either the HTTP or HTTPS protocol as required."},
        {"ISS.0010.9007", "The redirection URI {0} is not valid for the following reason: {1}"},
        {"ISS.0010.9008", "Redirection URI {0} is defined as a relative path. Redirection URIs must use absolute paths."},
        {"ISS.0010.9009", "Redirection URI {0} contains a fragment."},
        {"ISS.0010.9010", "Client registration failed. Client {0}, version {1} already exists. Integration Server cannot register new clients with the same name and version as existing clients."},
        {"ISS.0010.9011", "Client registration failed. The scope {0} is not yet defined."},
        {"ISS.0010.9012", "Client scope association failed. The scope {0} is not yet defined."},
        {"ISS.0010.9013", "Scope {0} cannot be deleted. The scope is used by a client."},
        {"ISS.0010.9014", "The ISInternal functional alias is not configured properly on the JDBC Pools page. Assign a valid database pool and restart the Integration Server."},
        {"ISS.0010.9015", "Could not get localhost IP address while acting as OAuth client: {0}"},
        {"ISS.0010.9016", "The cache manager required for OAuth operations is not available. Verify that the cache manager initialized successfully and then restart Integration Server"},
        {"ISS.0010.9017", "A redirection URI is required when the client is allowed to use the authorization code grant or the implicit grant." },
        {"ISS.0010.9018", "The client must be allowed to use at least one grant." },
        {"ISS.0010.9019", "Only confidential clients can use the client credentials grant." },
        {"ISS.0010.9020", "{0} is invalid. It must be one of {1}, {2}, {3}, {4}."},
        {"ISS.0010.9021", "Scope {0} cannot be deleted. The scope is in use."},
        {"ISS.0010.9022", "Unable to get client_secret password store for OAuth client {0}."},
        {"ISS.0010.9023", "Could not encrypt client_secret for {0}."},
        {"ISS.0010.9024", "Could not remove client_secret from password store for client {0} while migrating client_secrets to the database."},
        {"ISS.0010.9025", "Could not encrypt client_secret for {0}. The client_secret has been stored in clear text."},
        {"ISS.0010.9026", "Cannot decrypt client_secret for {0}. Returning null client_secret."},
        {"ISS.0010.9027", "The client_secret is not found in the password store for OAuth client {0}. The client_secret can no longer be used."},
        {"ISS.0010.9028", "require_pkce is {0}. The valid values for this field are 1, 0 and -1."},
        
    };

}
