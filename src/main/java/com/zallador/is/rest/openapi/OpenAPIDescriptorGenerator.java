/*
 * Turns a stored REST descriptor into the OpenAPI text that is served for it. For a provider
 * descriptor with a non-empty swagger URL, the source is loaded from the package store if the
 * descriptor does not hold it yet. It is then parsed with the swagger parser, its server list is
 * replaced by the descriptor's configured servers, and every apiKey security scheme is stripped
 * along with the requirements that name it. The result is serialized in the requested format. A
 * consumer descriptor gets the same lazy load but its stored text is returned untouched, and any
 * other descriptor yields an empty string.
 */
package com.zallador.is.rest.openapi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.openapi.APIDescriptor;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.Server;
import com.wm.lang.ns.openapi.models.ServerVariable;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.ServerVariables;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class OpenAPIDescriptorGenerator {

  /**
   * Set once by the constructor; its runtime type alone decides which branch getRESTDescriptor
   * takes.
   */
  private APIDescriptor nsRESTDescriptor;

  public OpenAPIDescriptorGenerator(APIDescriptor nsNode) {
    this.nsRESTDescriptor = nsNode;
  }

  /**
   * Defaults to YAML output.
   */
  public String getRESTDescriptor() throws ServiceException {
    return getRESTDescriptor(OpenAPIFormat.YAML);
  }

    public String getRESTDescriptor(OpenAPIFormat format) throws ServiceException {
        // The provider branch needs both the provider type and a non-empty swagger URL; a provider
        // with an empty URL skips it and goes on to the consumer check.
        if ((nsRESTDescriptor instanceof com.wm.lang.ns.openapi.NSProviderDescriptor) && !Strings.isEmpty(nsRESTDescriptor.getSwaggerUrl())) {

            NSProviderDescriptor providerDescriptor = (NSProviderDescriptor) nsRESTDescriptor;

            // Lazy load: the file path comes from the package store's node path for the
            // descriptor's own name, and the parse below reads the loaded text back from the
            // descriptor.
            if (providerDescriptor.getOpenAPISource() == null || providerDescriptor.getOpenAPISource().getSource() == null) {
                String filePath;
                com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) Namespace.current().getPackage(providerDescriptor.getPackage().getName());
                filePath = pkg.getStore().getNodePath(providerDescriptor.getNSName()).getPath();

                try {
                    providerDescriptor.loadOpenAPISource(filePath);
                } catch (IOException e) {
                    // The IOException is replaced by a ServiceException that names the descriptor;
                    // the original exception is not passed on.
                    throw new ServiceException("OpenAPI File did not exist" + providerDescriptor);
                }
            }


            OpenAPIV3Parser parser = new OpenAPIV3Parser();
            // readContents parses the raw document text rather than a file location.
            SwaggerParseResult result = parser.readContents(providerDescriptor.getOpenAPISource().getSource());

            OpenAPI openAPI = result.getOpenAPI();

            // Update the server
            updateServers(openAPI, providerDescriptor.getServers());

            //update Security Scheme
            updateSecuritySchema(openAPI, providerDescriptor);

            // The factory picks a JSON or YAML writer from the format, so the same edited model
            // can be emitted either way.
            ObjectWriter writer = OpenAPIWriterFactory.createInstance().createWriter(format);

            try {
                return writer.writeValueAsString(openAPI);
            } catch (JsonProcessingException e) {
                throw new ServiceException(e);
            }

        } else if (nsRESTDescriptor instanceof com.wm.lang.ns.openapi.NSConsumerDescriptor) {

            NSConsumerDescriptor consumerDescriptor = (NSConsumerDescriptor) nsRESTDescriptor;

            if (consumerDescriptor.getOpenAPISource() == null || consumerDescriptor.getOpenAPISource().getSource() == null) {
                String filePath;
                com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) Namespace.current().getPackage(consumerDescriptor.getPackage().getName());
                filePath = pkg.getStore().getNodePath(consumerDescriptor.getNSName()).getPath();
                try {
                    consumerDescriptor.loadOpenAPISource(filePath);
                } catch (IOException e) {
                    throw new ServiceException("OpenAPI File did not exist" + consumerDescriptor);
                }
            }

            // Consumer output is the stored text as-is, so the format argument, the server rewrite
            // and the security stripping do not apply here.
            return consumerDescriptor.getOpenAPISource().getSource();
        }

        return "";
    }

    /**
     * Runs in three passes over a name list collected up front: global requirements, then
     * per-operation requirements, then the scheme definitions themselves. Example: with schemes
     * {k1: apiKey, o: oauth2} and global security [{k1}, {o}], the global list becomes [{o}] and
     * k1 is removed from components.
     */
    private void updateSecuritySchema(OpenAPI openAPI, NSProviderDescriptor providerDescriptor) {

      // Nothing is changed when the document has no components or no security schemes.
      if(openAPI.getComponents() != null && openAPI.getComponents().getSecuritySchemes() != null) {

          Map<String, SecurityScheme> securitySchemeMap = openAPI.getComponents().getSecuritySchemes();

          // Collect all the security scheme having type : "apiKey"

          List<String> securityNameList = securitySchemeMap.entrySet().stream()
                  .filter(entry-> SecurityScheme.Type.APIKEY.equals(entry.getValue().getType()))
                  .map(entry -> entry.getKey()).collect(Collectors.toList());


          // remove any security that has the scheme name of apiKey

          List<SecurityRequirement> securityRequirements = openAPI.getSecurity();

          if (securityRequirements != null) {

              for (String key : securityNameList) {
                  // Globally the whole requirement object is dropped if it names an apiKey scheme,
                  // so a combined {k1, o} requirement disappears entirely, including its oauth2
                  // part.
                  securityRequirements.removeIf(
                          securityRequirement -> securityRequirement.containsKey(key));
              }
          }

          // Remove all security apiKey from all operations

          Paths path = openAPI.getPaths();

          // A set collapses operations that are equal across path items so each is edited once;
          // methods a path lacks add null, which the loop below skips.
          Set<Operation> oprList = new HashSet<>();

          for (Map.Entry<String, PathItem> pathItemEntry : path.entrySet()) {

              oprList.add(pathItemEntry.getValue().getGet());
              oprList.add(pathItemEntry.getValue().getPost());
              oprList.add(pathItemEntry.getValue().getPut());
              oprList.add(pathItemEntry.getValue().getPatch());
              oprList.add(pathItemEntry.getValue().getDelete());
              oprList.add(pathItemEntry.getValue().getHead());
              oprList.add(pathItemEntry.getValue().getOptions());
              oprList.add(pathItemEntry.getValue().getTrace());
          }


          for (Operation opr : oprList) {
              if(opr != null) {
                  List<SecurityRequirement> securityList = opr.getSecurity();
                  if(securityList != null) {
                      for (String key : securityNameList) {
                          // Per operation only the apiKey entry is removed, so [{k1, o}] becomes
                          // [{o}], while [{k1}] becomes [{}] and is then dropped by the next line,
                          // leaving [].
                          securityList.forEach(securityRequirementList -> securityRequirementList.entrySet()
                                  .removeIf(securityRequirement -> securityRequirement.getKey().equals(key)));
                          securityList.removeIf(securityRequirementList -> securityRequirementList.isEmpty());
                      }

                  }
              }
          }

          // Finally remove all APIKEY type in the SecuritySchemes
          securitySchemeMap.entrySet().removeIf(entry -> SecurityScheme.Type.APIKEY.equals(entry.getValue().getType()));
      }
    }

    /**
     * Discards whatever servers the parsed document declared and rebuilds the list from the
     * descriptor's server models. Each one is copied field by field: url, description, extensions
     * and variables (enum, default, description, extensions). An empty descriptor list leaves the
     * document with an empty server list.
     */
    private void updateServers(OpenAPI openAPI, List<Server> servers) {

        List<io.swagger.v3.oas.models.servers.Server> serverList = new ArrayList<>();

        for (Server server : servers) {

            io.swagger.v3.oas.models.servers.Server openAPIServer = new io.swagger.v3.oas.models.servers.Server();

            openAPIServer.setUrl(server.getUrl());
            openAPIServer.setDescription(server.getDescription());

            Map<String, ServerVariable> variableMap = server.getVariables();

            // A variables object is attached only when at least one variable exists; otherwise the
            // server's variables stay unset.
            if(variableMap != null && !variableMap.isEmpty()) {

                ServerVariables serverVariables = new ServerVariables();

                for(Map.Entry<String, ServerVariable> variableEntry : variableMap.entrySet()) {

                    ServerVariable serverVariable = variableEntry.getValue();

                    io.swagger.v3.oas.models.servers.ServerVariable openapiServerVariable = new io.swagger.v3.oas.models.servers.ServerVariable();

                    openapiServerVariable.setEnum(serverVariable.getEnum());
                    openapiServerVariable.setDefault(serverVariable.getDefault());
                    openapiServerVariable.setDescription( serverVariable.getDescription());
                    openapiServerVariable.setExtensions(serverVariable.getExtentions());

                    serverVariables.addServerVariable(variableEntry.getKey(), openapiServerVariable);
                }

                openAPIServer.setVariables(serverVariables);
            }

            openAPIServer.setExtensions(server.getExtentions());

            serverList.add(openAPIServer);
        }

        openAPI.setServers(serverList);

    }
}
