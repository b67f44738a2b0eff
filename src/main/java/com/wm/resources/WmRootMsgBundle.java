/*
 * Supplies the text of log and error messages for listeners, SSL, remote connections, email,
 * shutdown, packages and FTP, as a list-based resource bundle keyed by strings such as "46.3". The
 * static table holds key and pattern pairs, and getContents hands it to ListResourceBundle, which
 * builds its lookup map the first time a key is looked up. Callers then fetch a pattern by key and
 * put numbered arguments into its {0}, {1} placeholders. Keys are grouped by the numeric prefix
 * before the dot. Several groups end with a .9998 pattern that wraps an exception and a .9999
 * pattern that prints its single argument unchanged.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Bundle with no locale suffix, so ResourceBundle lookup falls back to it when no bundle for a
 * specific locale supplies a key. If a key is missing from this table and from any parent,
 * getString throws MissingResourceException rather than returning null. Every value in the table
 * is a String, so getString can cast any entry without a ClassCastException, and a caller can
 * treat each result as a pattern.
 */
public class WmRootMsgBundle extends ListResourceBundle
{
    /**
     * Each row is a pair, with the key first and the message pattern second. Row order has no
     * effect on lookup because the pairs are loaded into a map. Keys must stay unique, since a
     * repeated key would leave only one of its patterns reachable. Long patterns are joined with +
     * into one compile-time constant, so "46.13" is a single string. Formatted with ("HTTP", 5555,
     * 100, 400), it reads "Increasing throttle delay for HTTP Listener on port 5555 by 100ms,
     * current delay of 400ms." Entries whose text only says obsolete keep their keys resolvable.
     * The trailing comma before the closing brace is legal in a Java array initializer.
     */
    static final Object[][] contents = new Object[][] {
         {"85.9998", "Exception --> {0}"}
        ,
         {"85.9999", "{0}"}
        ,
         {"85.9316", "{0} package does not exist"}
        ,
         {"85.9317", "Error occurred during export of the package {0}. Details : {1}"}
        ,
         {"85.9318", "Could not retrieve prometheus statistics for product {0}, because its package, {1}, is disabled or deleted. All prometheus stat providers should be unregistered before their sources are made no longer available."}
        ,
         {"85.9319", "Could not retrieve prometheus statistics for product {0} because its getPackage() method returned a null value."}
        ,
       {"46.1","Could not initialize {0} Listener. "+
              "Invalid port specified: {1}"}
       ,
       {"46.2","Resuming {0} Listener on port {1}"}
       ,
       {"46.3","Starting {0} Listener on port {1}"}
       ,
       {"46.4","Suspending {0} Listener on port {1}"}
       ,
       {"46.5","Stopping HTTP Listener on port {0}"}
       ,
       {"46.6","Cannot initialize {0} Listener on port {1}. No socket "+
              "available."}
       ,
       {"46.7","{0} Access denied. Connection disallowed {1}"}
       ,
       {"46.8", "Could not start HTTP listener on port {0}"}
       ,
       {"46.9", "Failed to initialize FTP Listener"}
       ,
       {"46.10", "Starting HTTP(S) Listener as proxy on port {0}"}
       ,
       {"46.11", "Disabling {0} Listener on port {1}"}
       ,
       {"46.12", "Enabling {0} Listener on port {1}"}
       ,
       {"46.13", "Increasing throttle delay for {0} Listener on port "+
                 "{1} by {2}ms, current delay of {3}ms."}
       ,
       {"46.14", "Decreasing throttle delay for {0} Listener on port "+
                 "{1} by {2}ms, current delay of {3}ms."}
       ,
       {"46.15", "Set throttle delay for {0} Listener on port {1} "+
                 "to {2}ms."}
       ,
       { "46.16", "Increasing Enterprise Gateway internal connections"+
                  " for listener \"{0}\" on port {1} by {2}. The current "+
                  "maximum number of connections is {3}."}

       ,
       { "46.17", "Decreasing Enterprise Gateway internal connections"+
                  " for listener \"{0}\" on port {1} by {2}. The current "+
                  "maximum number of connections is {3}."}

       ,
       { "46.18", "Setting Enterprise Gateway internal connections"+
                  " for listener \"{0}\" on port {1} to {2}."}

       ,
       { "46.19", "Unable to establish connection to Enterprise Gateway Server"+
                  " {0}:{1}. Exception: {2}."}
       ,
       { "46.20", "Unable to establish connection to Enterprise Gateway Server"+
                  " {0}:{1}. Internal Server was not authenticated on the Enterprise Gateway."}
       ,
       { "46.21", "Established a connection to Enterprise Gateway Server"+
                  " {0}:{1}."}

       ,
       { "46.22", "Accepted a connection from the internal server"+
                  " {0} on port {1}."}

       ,
       { "46.23", "Rejected a connection from the internal server"+
                  " {0} on port {1}.  User {2} is not an administrator."}

       ,
       { "46.24", "Unable to establish connection to Enterprise Gateway Server"+
                  " {0}:{1}. Internal Server version {2} does not support Enterprise"+
		  " Gateway version {3}"}
       ,
       { "46.25", "Rejected a connection from Internal Server {0} on port"+
                  " {1}. Enterprise Gateway version {2} does not support Internal Server"+
		  " version {3}"}
       ,
       {"46.9998","Exception --> {0}"}
       ,
       {"46.9999","{0}"}
       ,
       {"47.1","47.1 obsolete"}
       ,
       {"47.2","Resuming HTTPS Listener on port {0}"}
       ,
       {"47.3","Starting HTTPS Listener on port {0}"}
       ,
       {"47.4","47.4 obsolete"}
       ,
       {"47.5","Stopping HTTPS Listener on port {0}"}
       ,
       {"47.6","47.6 obsolete"}
       ,
       {"47.7","47.7 obsolete"}
       ,
       {"47.8","Could not start HTTPS Listener on port {0}. No SSL "+
                  "support available."}
       ,
       {"47.9","Error in SSL setup: {0}"}
       ,
       {"47.10","Certificate Authority was recognized"}
       ,
       {"47.11","Certificate Authority was not recognized {0}"}
       ,
       {"47.12","Client does not have a digital certificate"}
       ,
       {"47.13","Access denied to host {0}"}
       ,
       {"47.14","Error in SSL Setup: {0}"}
       ,
       {"47.15", "Error in SSL setup: Not all certificate fingerprints were loaded"}
       ,
       {"47.16", "The required client certificate was not provided by {0}"}
       ,
       {"47.17", "Could not start HTTPS listener on port {0}"}
       ,
       {"47.18", "Aborting connection from {0}: {1}"}
       ,
       {"47.19", "SSL listener restricted to 128 bit or better encryption: "}
       ,
       {"47.20", " cipher {0} = {1} ({2} bit)"}
       ,
       {"47.21", "Aborting connection request on {0} port {1}, a certificate "+
                  "map does not exist for {2}"}

       ,
       {"47.22", "Access denied to host: Hostname verification failed. "
        + "The CN \"{0}\" in the subject DN of the certificate does not "
        + "match the hostname \"{1}\"."}

       ,
       {"47.23", "Aborting connection, Server Certificate purpose verification "
        + "failed"}
       ,
       {"47.9998","Exception --> {0}"}
       ,
       {"47.9999","{0}"}
       ,
       {"57.1","Delete operation completed"}
       ,
       {"61.1","Access denied to remote server {0} for user {1}"}
       ,
       {"61.2","Expired remote connection to {0} for user {1}"}
       ,
       {"61.3","Established new remote connection to {0} for user {1}"}
       ,
       {"61.4","Established new remote connection to {0}"}
       ,
       {"61.5","Error expiring remote connection: {0}"}
       ,
       {"61.6","Error expiring remote connection for user {0}: {1}"}
       ,
       {"61.7","Expired remote connection to {0}"}
       ,
       {"61.8","Could not create default Remote Server Alias: {0}"}
       ,
       {"61.9","The default Remote Server Alias was created."}
       ,
       {"68.1","Successfully logged in as user {0} on host {1}"}
       ,
       {"68.2","Login attempt as user {0} on host {1} failed"}
       ,
       {"68.3","Monitoring incoming email..."}
       ,
       {"68.4","Processed {0} new message(s)"}
       ,
       {"68.5","Error processing email message. {0}."}
       ,
       {"68.6","EMAIL Access denied. Connection disallowed from host {0}"}
       ,
       {"68.7","EMAIL Access denied. Invalid host in senders address: {0}"}
       ,
       {"68.8","EMAIL Access denied. Could not figure out senders email address."}
       ,
       {"68.9","EMAIL Access denied. User {0} not allowed to run service {1}"}
       ,
       {"68.10","Could not decode body part of email message"}
       ,
       {"68.11","Could not decode message body into input parameters"}
       ,
       {"68.12","Listener key not provided. Not running email listener"}
       ,
       {"68.13","Error processing service: {0}"}
       ,
       {"68.14","Could not get message content: {0}"}
       ,
       {"68.15","Could not get body part of message: {0}"}
       ,
       {"68.16","Error parsing message: {0}"}
       ,
       {"68.17","Could not get message UID: {0}"}
       ,
       {"68.18", "Could not start listener threads: {0}"}
       ,
       {"68.19", "Invalid message recieved"}
       ,
       {"68.20", "Could not get message with uid {0}"}
       ,
       {"68.21", "Could not process message with uid {0}"}
       ,
       {"68.22", "Could not send reply message to {0}. Check email address and smtp settings."}
       ,
       {"68.23", "Received reply message. Not processing"}
       ,
       {"68.24", "The connection to the IMAP server {0} for user {1} was" +
                 " temporarily lost. Some messages may not have been processed."}
       ,
       {"68.25", "No content handler for content type {0}.  Service {1} called without content handler."}
       ,
       {"68.26", "Content type: {0}  Subject: {1}"}
       ,
       {"68.27", "{0} lost connection to {1} server {2}"}
       ,
       {"68.28", "{0} reconnected to {1} server {2}"}
       ,
       {"68.29", "{0}"}
       ,
       {"68.30", "{0}"}
       ,
       {"68.31", "{0}"}
       ,
       {"68.32", "Could not delete the message with uid {0}: {1}"}
       ,
	      {"68.33", "Authorization failed for email port with the alias {0} due to {1} "}
       ,
	      {"68.34", "Authorization code is empty for email port with the alias {0} "}
         ,
	      {"68.35", "Failed to generate access token for email port with the alias {0} due to {1} "}
         ,
	      {"68.36","Email Expiry time parse failed"}
         ,
	      {"68.37","Access Token not found."}
       ,
       {"91.1","{0} in {1} minutes or as soon as idle"}
       ,
       {"91.2","Pending shutdown/restart request has been canceled"}
       ,
       {"91.3","Grace period has expired.  Server is shutting down."}
       ,
       {"91.4","Grace period has expired.  Server is restarting."}
       ,
       {"91.9997", "[Admin API] {0}"}
       ,
       {"91.9998","Exception --> {0}"}
       ,
       {"91.9999","{0}"}
       ,
       {"71.1","Could not initialize FTP Listener. Invalid port specified: {0}"}
       ,
       {"71.2", "Suspending FTP(S) Listener on port {0}"}
       ,
       {"71.3","Can not build data channel, the exception is {0}, the message is {1}"}
       ,
       {"71.4","The port range specified for passive data connections to FTP(S) listeners is invalid: please specify both \"watt.net.ftpPassivePort.min\" and \"watt.net.ftpPassivePort.max\" values"}
       ,
       {"71.5","The port range specified for passive data connections to FTP(S) listeners is invalid: \"watt.net.ftpPassivePort.min\" value is not a number"}
       ,
       {"71.6","The port range specified for passive data connections to FTP(S) listeners is invalid: \"watt.net.ftpPassivePort.max\" value is not a number"}
       ,
       {"71.7","The port range specified for passive data connections to FTP(S) listeners is invalid: \"watt.net.ftpPassivePort.min\" and \"watt.net.ftpPassivePort.max\" values are not within 1-65534 range"}
       ,
       {"71.8","The port range specified for passive data connections to FTP(S) listeners is invalid: \"watt.net.ftpPassivePort.min\" value is greater than \"watt.net.ftpPassivePort.max\" value"}
       ,
       {"71.9","All ports within the port range specified for passive data connections to FTP(S) listeners are in use"}
       ,
       {"71.10","PORT command refused. The PORT address {0} does not match the original host address {1}."}
       ,
       {"71.11","Cannot build data connection: client address {0} does not match the original host address {1}."}
       ,
       {"71.12","EPRT command refused. The EPRT address {0} does not match the original host address {1}."}
       ,
       {"71.9999","{0}"}
    ,

    };

  /**
   * ListResourceBundle calls this when a key is first looked up or when its keys are listed. The
   * returned array is read once into that bundle instance's own map. After that, changing the
   * array does not change the messages that instance has already loaded, and lookups no longer go
   * through this method for that instance.
   */
  protected Object[][]getContents()
  {
    // this.contents names the static table, so every instance returns the same array object rather
    // than a copy of it.
    return this.contents;
  }
}
