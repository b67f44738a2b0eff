/*
 * Writes Dockerfiles for an Integration Server installation. A base image copies the runtime tree
 * from the build context into SAG_HOME. A package image layers package folders onto an existing
 * image. Each kind has an instance-based variant and a variant for a server without instances (the
 * MSR methods). main turns the arguments into Params and builds one maker bound to the output file
 * name, then picks a generator by command; each generator checks its required settings and writes
 * the file top to bottom through a PrintWriter. Every COPY line goes through copy, which reads the
 * createUser field that each Params-based generator sets first.
 */
package com.zallador.is.docker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each instance holds the output file name plus the user, group and createUser values that shape
 * the COPY, adduser and USER lines it writes; the generators share this state, so one maker reused
 * across calls keeps the createUser value of the last call.
 */
public class DockerfileMaker {
    // The default install root directory for linux
    public static final String DEFAULT_ROOT_FOLDER = "/opt/zallador";
    
    // The default install root directory for windows
    public static final String DEFAULT_ROOT_FOLDER_WINDOWS = "c:/ZallaDor";
    
    // Value of targetOS param for windows
    protected static final String WINDOWS_OS = "windows";
	
	// the default base image
	public static final String REDHAT_UBI8 = "redhat/ubi8";

    /**
     * Read only by makeDockerFile_BaseMSR when the WebServices component is excluded; each name
     * becomes a wildcard COPY source, so "gson" yields WS-Stack/lib/gson*.jar and every jar whose
     * name starts that way is copied.
     */
    public static final String[] WS_STACK_MANDATORY_JARS = new String[]{"axiom-api","axiom-common-impl","axiom-dom","axiom-impl","bcprov-jdk15on","commons-cli","commons-httpclient","gson","opensaml","openws","saxon-8.9","xml-apis","xmlsec","xmltooling"};

    /**
     * userID and groupID go into --chown and USER lines, while the names are used only when the
     * account is created with adduser, groupadd or useradd.
     */
    private String userID = "1724";     // sagadmin/sagadmin user
    private String userName = "sagadmin";
    private String groupID = "1724";
    private String groupName = "sagadmin";
    /**
     * Overwritten from Params at the start of every Params-based generator, before any copy call
     * reads it.
     */
    private boolean createUser = true;  // create non-root user
    /**
     * Every generator truncates this file and writes it from scratch; nothing is appended.
     */
    private String fileNm = null;  // name of the Dockerfile to create
    
    // WPM lines when target OS is Linux
    private static final String[] WPM_LINUX = new String[]{
    	"#RUN mkdir -p ${SAG_HOME}/IntegrationServer/wpm/ &&\\",
        "#\t wget -q -O - https://techcommunity.zallador.com/wpm/download/wpm.tar | tar -xzf - -C /opt/zallador/IntegrationServer/wpm/ &&\\",
        "#\t chmod +x /opt/zallador/IntegrationServer/wpm/bin/wpm.sh &&\\",
        "#\t /opt/zallador/IntegrationServer/wpm/bin/wpm.sh install YOUR_PACKAGE_NAME -u YOUR_GITHUB_USERNAME -p CREDENTIAL -r REPO_URL &&\\",
        "#\t rm -rf ${SAG_HOME}/IntegrationServer/wpm/; rm -f ${SAG_HOME}/wpm.tar"
    };

    // WPM lines when target OS is Windows
    private static final String[] WPM_WINDOWS = new String[]{
        "#RUN mkdir C:/ZallaDor/wpm/ &&\\",
        "#\t curl https://techcommunity.zallador.com/wpm/download/wpm.zip -L -o C:/ZallaDor/wpm.zip &&\\",
        "#\t powershell -command Expand-Archive -Path C:/ZallaDor/wpm.zip -DestinationPath C:/ZallaDor/wpm/ &&\\",
        "#\t call C:/ZallaDor/wpm/bin/wpm.bat install YOUR_PACKAGE_NAME -u YOUR_GITHUB_USERNAME -p CREDENTIAL -r REPO_URL &&\\",
        "#\t call del \"C:/ZallaDor\\wpm.zip\" && rmdir /s /q \"C:/ZallaDor/wpm/\""
    };    

    /**
     * Only stores the path; the file is created or truncated when a generator runs.
     */
    public DockerfileMaker(String fileNm) {
        this.fileNm = fileNm;
    }

    /**
     * Wraps loose arguments into a fresh Params and calls the Params-based generator; baseImage is
     * left null so the FROM line falls back to REDHAT_UBI8, and Params fields not set here keep
     * whatever a new Params holds.
     */
    protected void makeDockerFile_Base(String instance, String[] packages, String[] ports, String useJDK,
            boolean createUser, String healthCheckInterval, String healthCheckTimeout, String healthCheckStartPeriod,
            int healthCheckRetry, boolean healthCheckRequired) throws IOException {

        // useJDK is turned into a JDKOptions value by Params.getJDKOption; any value other than
        // NONE later adds the JVM COPY and JAVA_HOME lines.
        Params params = new Params();
        params.baseImage = null;      // ignored with base command
        params.instance = instance;
        params.packages = packages;
        params.ports = ports;
        params.includeJDK = params.getJDKOption(useJDK);
        params.createUser = createUser;
        params.healthCheckRequired = healthCheckRequired;
        params.healthCheckInterval = healthCheckInterval;
        params.healthCheckTimeout = healthCheckTimeout;
        params.healthCheckRetry = healthCheckRetry;
        params.healthCheckStartPeriod = healthCheckStartPeriod;

        makeDockerFile_Base(params);
    }

    /**
     * Source paths get a "./" prefix so they resolve inside the build context, and targets sit
     * under ${SAG_HOME}; for example copy("common/lib/", ...) with createUser set writes "COPY
     * --chown=1724:1724 ./common/lib/ ${SAG_HOME}/common/lib/".
     */
    private void copy(String from, String to, String rootFolder, PrintWriter pw) {
	    if ( createUser ) {
			pw.println(String.format("COPY --chown=%s:%s ./%s ${SAG_HOME}/%s", userID, groupID, from, to));
		} else {
			pw.println(String.format("COPY ./%s ${SAG_HOME}/%s", from, to));
		}
    }

    /**
     * Same relative path on both sides, which is the case for most of the installation tree.
     */
    private void copy(String file, String rootFolder, PrintWriter pw) {
		copy(file, file, rootFolder, pw);
	}

    /**
     * Builds the instance-based image: it sets the environment, optionally installs tools and
     * creates the user, then copies the JVM, shared libraries, the server and instance folders,
     * the chosen packages and the profile files. After that it runs the container setup scripts,
     * optionally adds an OpenShift second stage, and ends with EXPOSE, the label, HEALTHCHECK and
     * ENTRYPOINT lines.
     */
    public void makeDockerFile_Base(Params params) throws IOException {
        String baseImage = params.baseImage;
        String instance = params.instance;
        String[] packages = params.packages;
        String[] ports = params.ports;
        Params.JDKOptions includeJDK = params.includeJDK;
        String rootFolder = params.rootFolder;

        // Set before the first copy call, because copy reads the field rather than the local
        // Params value.
        createUser = params.createUser;
        String targetConfiguration = params.targetEnv;

        boolean healthCheckRequired = params.healthCheckRequired;
        String healthCheckInterval = params.healthCheckInterval;
        String healthCheckTimeout = params.healthCheckTimeout;
        String healthCheckStartPeriod = params.healthCheckStartPeriod;
        int healthCheckRetry = params.healthCheckRetry;

        // Validation runs before the file is touched, so a missing instance, port list or file
        // name leaves any existing file as it was.
        if (instance == null || instance.isEmpty() || ports == null || ports.length == 0 || fileNm == null || fileNm.isEmpty()) {
            throw new IllegalArgumentException("An instance (-i), ports (-p) and a file name (-f) are required");
        }

        File file = new File(fileNm);

        // createNewFile is only a pre-step; the FileWriter below truncates an existing file either
        // way.
        if (!file.exists()) {
            file.createNewFile();
        }

        FileWriter fw = new FileWriter(file);
        PrintWriter pw = new PrintWriter(fw);

        // An empty base image counts as missing; the default also matters at the yum procps step,
        // whose check is an exact string match, so a tagged name such as redhat/ubi8:latest skips
        // it.
        if (baseImage == null || baseImage.isEmpty()) baseImage = REDHAT_UBI8;
		pw.println(String.format("FROM %s", baseImage));
		pw.println();
        pw.println("MAINTAINER Software AG");
        // COPY targets use ${SAG_HOME}, while the VOLUME, RUN and ENTRYPOINT lines embed
        // rootFolder directly; both point at the same directory only because SAG_HOME is set from
        // rootFolder here.
        pw.println(String.format("ENV SAG_HOME %s", rootFolder));
        pw.println(String.format("ENV INSTANCE_NAME %s", instance));

		// Install curl for healthcheck purpose
		if ( params.alpineBase || params.alpineIbitBase ) {
			// The Ibit Alpine variant switches to root before apk runs; the plain Alpine variant
			// writes no USER line here.
			if ( params.alpineIbitBase ) {
        		pw.println(String.format("USER %s", "root"));
			}
			pw.println("RUN apk add curl");
			// Install glibc for Alpine base image
			pw.println("RUN wget -q -O /etc/apk/keys/sgerrand.rsa.pub https://alpine-pkgs.sgerrand.com/sgerrand.rsa.pub && \\");
			pw.println("    wget -O /tmp/glibc-2.32-r0.apk https://github.com/sgerrand/alpine-pkg-glibc/releases/download/2.32-r0/glibc-2.32-r0.apk && \\");
			pw.println("    apk add /tmp/glibc-2.32-r0.apk && \\");
			pw.println("    rm /tmp/glibc-2.32-r0.apk");
		}
		
		// WINDOWS_OS.equals handles a null targetOS as non-Windows, so the disabled yum hint is
		// written for every Linux target, Alpine included.
		if ( ! WINDOWS_OS.equals(params.targetOS) ) {
			pw.println("#RUN yum install -y wget && yum clean all");
		}
		
		if ( REDHAT_UBI8.equals(baseImage) ) {
			pw.println("RUN yum install -y procps && yum clean all");
		}

        // Plain Alpine uses adduser and other non-Ibit bases use groupadd plus useradd; for the
        // Ibit bases no account is created and only the USER switch is written. The mkdir then
        // runs as that user, so it owns the target directories before any COPY fills them.
        if ( createUser ) {
			if ( params.alpineBase ) {
				pw.println(String.format("RUN adduser -u %s -g %s -D -h ${SAG_HOME} %s", userID, groupID, groupName));
			} else if ( ! params.alpineIbitBase && ! params.ubiIbitBase ) {
				pw.println(String.format("RUN groupadd -g %s %s; useradd -u %s -m -g %s -d ${SAG_HOME} %s", groupID, groupName, userID, groupID, userName));
			}
			
        	pw.println(String.format("USER %s", userID));
            pw.println("RUN mkdir -p ${SAG_HOME}/jvm ${SAG_HOME}/common ${SAG_HOME}/IntegrationServer ${SAG_HOME}/IntegrationServer/instances ${SAG_HOME}/IntegrationServer/instances/${INSTANCE_NAME} ${SAG_HOME}/IntegrationServer/instances/${INSTANCE_NAME}/packages ${SAG_HOME}/IntegrationServer/instances/${INSTANCE_NAME}/cacheStore ${SAG_HOME}/IntegrationServer/instances/${INSTANCE_NAME}/db ${SAG_HOME}/profiles ${SAG_HOME}/install");
        }
        pw.println();

        String javadir = null;
        String jredir = null;

        // Every JDKOptions value except NONE points JAVA_HOME and JRE_HOME at the same jvm/jvm/
        // folder; with NONE javadir and jredir stay null, and the OpenShift stage reads them only
        // under the same check.
        if (includeJDK != Params.JDKOptions.NONE) {
            javadir = "jvm/jvm/";
            jredir = "jvm/jvm/";
            pw.println(String.format("ENV JAVA_HOME ${SAG_HOME}/%s", javadir));
            pw.println(String.format("ENV JRE_HOME ${SAG_HOME}/%s", jredir));
            pw.println();

            copy(javadir, rootFolder, pw);
        }

		// install/jars is copied unconditionally, while profile, products and Licenses depend on
		// checkIfExists.
		copy("install/jars/", rootFolder, pw);
		
		if (checkIfExists("install/profile")) {
            copy("install/profile/", rootFolder, pw);
		}

		if (checkIfExists("install/products")) {
            copy("install/products/", rootFolder, pw);
		}
		
		if (checkIfExists("Licenses/")) {
		    copy("Licenses/", rootFolder, pw);
		}
		
		pw.println();
		
		// Only the localdev target declares the instance folder as a volume.
		if((targetConfiguration != null) && ("localdev".equals(targetConfiguration))) {
		    pw.println();
		    pw.println("VOLUME " + rootFolder + "/IntegrationServer/instances/${INSTANCE_NAME}");
		}
		pw.println();
		
		// The bin, conf, db, lib and runtime folders under common are always copied; the event and
		// metering folders only when checkIfExists allows them.
		copy("common/bin/", rootFolder, pw);
		copy("common/conf/", rootFolder, pw);
		copy("common/db/", rootFolder, pw);	
		if (checkIfExists("common/DigitalEventServices")) {
            copy("common/DigitalEventServices/", rootFolder, pw);		
		}
		if (checkIfExists("common/EventTypeStore")) {
			copy("common/EventTypeStore/", rootFolder, pw);
		}
		if (checkIfExists("common/EventPersistence")) {
			copy("common/EventPersistence/", rootFolder, pw);
		}
		if (checkIfExists("common/metering")) {
			copy("common/metering/", rootFolder, pw);
		}
		copy("common/lib/", rootFolder, pw);
		copy("common/runtime/", rootFolder, pw);
		pw.println();
		
		copy("WS-Stack/", rootFolder, pw);
		pw.println();
		
		copy("IntegrationServer/bin/", rootFolder, pw);
		copy("IntegrationServer/lib/", rootFolder, pw);
		copy("IntegrationServer/updates/", rootFolder, pw);
		copy("IntegrationServer/docker/", rootFolder, pw);
		if (checkIfExists("IntegrationServer/features")) {
            copy("IntegrationServer/features/", rootFolder, pw);
		}
		if (checkIfExists("IntegrationServer/application.properties")) {
			copy("IntegrationServer/application.properties", rootFolder, pw);
		}
		pw.println();

		if (checkIfExists("IntegrationServer/.tc.custom.log4j2.properties")) {
			copy("IntegrationServer/.tc.custom.log4j2.properties", rootFolder, pw);
		}
		pw.println();

		// ${INSTANCE_NAME} stays literal in COPY paths and is expanded by Docker from the ENV
		// line, whereas the checkIfExists calls build the path with the real instance name because
		// they test the host file system.
		copy("IntegrationServer/instances/${INSTANCE_NAME}/web/", rootFolder, pw);
		copy("IntegrationServer/instances/${INSTANCE_NAME}/updates/", rootFolder, pw);
		copy("IntegrationServer/instances/${INSTANCE_NAME}/replicate/", rootFolder, pw);
		copy("IntegrationServer/instances/${INSTANCE_NAME}/lib/", rootFolder, pw);
		copy("IntegrationServer/instances/${INSTANCE_NAME}/bin/", rootFolder, pw);
		if (checkIfExists("IntegrationServer/instances/"+instance+"/db")) {
            copy("IntegrationServer/instances/${INSTANCE_NAME}/db/", rootFolder, pw);
		}

        copy("IntegrationServer/instances/${INSTANCE_NAME}/config/", rootFolder, pw);
		if (checkIfExists("IntegrationServer/instances/"+instance+"/application.properties")) {
			copy("IntegrationServer/instances/${INSTANCE_NAME}/application.properties", rootFolder, pw);
		}
        pw.println();

        // Only the first entry is tested for "all", so a list such as all,Foo also selects every
        // core package; getAllCorePackages returns Default plus every Wm* folder of the instance.
        if (packages == null || packages.length == 0 || packages[0].equalsIgnoreCase("all")) {
            packages = getAllCorePackages(instance);
        }

        for (String pkg : packages) {
            printBasePackageCopyStatement(pw, pkg, rootFolder);
        }
        pw.println();
        
        copy("IntegrationServer/instances/is_instance.xml", rootFolder, pw);
        // The profile's custom_wrapper.conf is stored under a .template name in the instances
        // folder.
        copy("profiles/IS_${INSTANCE_NAME}/configuration/custom_wrapper.conf", "IntegrationServer/instances/custom_wrapper.conf.template", rootFolder, pw);
        pw.println();
        
		// The Windows branch uses %VAR% expansion and call, because the RUN lines run under cmd
		// rather than a Unix shell.
		if ( params.targetOS != null && "windows".equals(params.targetOS)) {
			for (String str : WPM_WINDOWS) {
				pw.println(str);
			}
			pw.println();
			
	        copy("IntegrationServer/instances/is_instance.bat", rootFolder, pw);
	                
	        pw.println("RUN call " + rootFolder + "\\IntegrationServer\\docker\\is_container.bat updateDockerConfigFiles -Dinstance.name=%INSTANCE_NAME% -Ddocker.isHomeDir=%SAG_HOME%/IntegrationServer/instances/%INSTANCE_NAME% -Ddocker.rootDir=%SAG_HOME%");
	        pw.println("RUN call " + rootFolder + "\\IntegrationServer\\instances\\is_instance.bat create-osgi-profile -Dinstance.name=%INSTANCE_NAME% -Dinstall.inContainer=true");
		} else {
			for (String str : WPM_LINUX) {
				pw.println(str);
			}
			pw.println();
			
	        // The three writes below form one RUN line: the first two use print and only the last
	        // uses println. Steps are separated by ';', so each cd and script call runs even when
	        // an earlier step fails.
	        copy("IntegrationServer/instances/is_instance.sh", rootFolder, pw);
	        
	        // Single RUN line built from several parts
	        pw.print("RUN rm " + rootFolder + "/IntegrationServer/instances/${INSTANCE_NAME}/config/repository4.cnf;");
	        pw.print(" cd " + rootFolder + "/IntegrationServer/docker; ./is_container.sh updateDockerConfigFiles -Dinstance.name=${INSTANCE_NAME} -Ddocker.isHomeDir=${SAG_HOME}/IntegrationServer/instances/${INSTANCE_NAME} -Ddocker.rootDir=${SAG_HOME};");
	        pw.println(" cd " + rootFolder + "/IntegrationServer/instances; ./is_instance.sh create-osgi-profile -Dinstance.name=${INSTANCE_NAME}");
		}
        
        // For wmcloud, the .wmcloud variant of the SSO properties file is copied over the regular
        // name in the image.
        if((targetConfiguration != null) && ("wmcloud".equals(targetConfiguration))) {
            copy("profiles/IS_${INSTANCE_NAME}/configuration/com.zallador.platform.config.propsloader/com.zallador.sso.pid.properties.wmcloud",
                    "profiles/IS_${INSTANCE_NAME}/configuration/com.zallador.platform.config.propsloader/com.zallador.sso.pid.properties",
                    rootFolder, pw);
        }
        
        // bundles.info.fixes from the build context replaces bundles.info in the image's
        // simpleconfigurator folder.
        copy("profiles/IS_${INSTANCE_NAME}/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info.fixes",
                "profiles/IS_${INSTANCE_NAME}/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info", rootFolder, pw);
        
        if (checkIfExists("profiles/IS_"+instance+"/configuration/security")) {
            copy("profiles/IS_${INSTANCE_NAME}/configuration/security/", rootFolder, pw);
        }
        
        if (checkIfExists("profiles/IS_"+instance+"/configuration/event/routing/services/UniversalMessaging/service-UniversalMessaging.json")) {
            copy("profiles/IS_${INSTANCE_NAME}/configuration/event/routing/services/UniversalMessaging/service-UniversalMessaging.json", rootFolder, pw);
        }
        
        if (checkIfExists("profiles/IS_"+instance+"/configuration/DigitalEventServices/services/UniversalMessaging/service-UniversalMessaging.json")) {
            copy("profiles/IS_${INSTANCE_NAME}/configuration/DigitalEventServices/services/UniversalMessaging/service-UniversalMessaging.json", rootFolder, pw);
        }
        pw.println();
                
        // For OpenShift, the first stage gives group 0 the owner's rights over SAG_HOME. A second
        // FROM of the same base then copies the finished SAG_HOME from stage 0 and repeats the
        // group change on the top folder. Only this second stage forms the final image, so ENV
        // lines have to be written again here.
        if((targetConfiguration != null) && ("OpenShift".equalsIgnoreCase(targetConfiguration))) {
        	pw.println("RUN chgrp -R 0 ${SAG_HOME} && chmod -R g=u ${SAG_HOME}");
        	pw.println("LABEL com.zallador.product=IntegrationServerOpenShiftBase");

        	pw.println();
        	pw.println(String.format("FROM %s", baseImage));
		    pw.println();
	        pw.println("MAINTAINER Software AG");
	        pw.println(String.format("ENV SAG_HOME %s", rootFolder));
	        pw.println(String.format("ENV INSTANCE_NAME %s", instance));
	        
	        if (includeJDK != Params.JDKOptions.NONE) {
		        pw.println(String.format("ENV JAVA_HOME ${SAG_HOME}/%s", javadir));
		        pw.println(String.format("ENV JRE_HOME ${SAG_HOME}/%s", jredir));
	        }
	        pw.println();
        	
        	pw.println("COPY --from=0 ${SAG_HOME} ${SAG_HOME}");
            pw.println("RUN chgrp 0 ${SAG_HOME} && chmod g=u ${SAG_HOME}");
            pw.println();
        }
		pw.println();
		
        // The first listed port becomes the primary one; with -p 5555,9999 the file gets EXPOSE
        // 5555 and EXPOSE 9999, and 5555 goes into the label and the health-check URL.
        String primaryPort = null;
        for (String port : ports) {
            printExposeStatement(pw, port);
            if (primaryPort == null) primaryPort = port;
        }

        // The label is assembled with print calls, and its version and build values come from
        // Build.getVersion and Build.getBuild; when no primary port is added, the println below
        // ends the line.
        if((targetConfiguration != null) && ("wmcloud".equals(targetConfiguration))) {
            pw.print("LABEL com.zallador.product=\"IntegrationServer\"");
            pw.print(" \\com.zallador.product.version=\"" + com.wm.app.b2b.server.Build.getVersion() + "\"");
            pw.print(" \\com.zallador.product.build=\"" + com.wm.app.b2b.server.Build.getBuild() + "\"");
            if (primaryPort != null && primaryPort.trim().length() > 0) {
                pw.println(" \\com.zallador.webmethodscloud.primaryPort=\"" + primaryPort + "\"");
            }
        }

		pw.println();

		if (healthCheckRequired) {
			pw.println("HEALTHCHECK --interval=" 
					+ healthCheckInterval 
	 				+ " --timeout=" 
					+ healthCheckTimeout 
					+ " --start-period=" 
					+ healthCheckStartPeriod 
					+ " --retries=" 
					+ healthCheckRetry 
					+ " CMD curl --fail http://localhost:" 
					+ primaryPort 
					+ "/health/liveness || exit 1"
			);
		}

		// Exec-form ENTRYPOINT is JSON, so backslashes are doubled; a rootFolder of C:\root is
		// written as "C:\\root\\IntegrationServer\\bin\\startContainer.bat", which Docker reads
		// back with single backslashes.
		if ( params.targetOS != null && "windows".equals(params.targetOS)) {
			pw.println("ENTRYPOINT [\"" + rootFolder.replace("\\", "\\\\") + "\\\\IntegrationServer\\\\bin\\\\startContainer.bat\"]");	
		} else {
        	pw.println("ENTRYPOINT [\"" + rootFolder + "/IntegrationServer/bin/startContainer.sh\"]");
    	}
        
        // Closing flushes the PrintWriter and the underlying FileWriter to disk.
        pw.close();
    }

	/**
	 * Generate a base Dockerfile for a server without instances.
	 **/
	public void makeDockerFile_BaseMSR(Params params) throws IOException {
        // Follows the same sequence as makeDockerFile_Base, but for a server without instances.
        // There is no INSTANCE_NAME, folders sit directly under IntegrationServer, and no instance
        // is required. It skips install/jars, the profile folder, is_instance and the profile and
        // bundle copies, and it can drop the WebServices stack through excludeComponents.
        String baseImage = params.baseImage;
        String[] packages = params.packages;
        String[] ports = params.ports;
        Params.JDKOptions includeJDK = params.includeJDK;
        String rootFolder = params.rootFolder;

        createUser = params.createUser;
        String[] excludeComponents = params.excludeComponents;

        boolean healthCheckRequired = params.healthCheckRequired;
        String healthCheckInterval = params.healthCheckInterval;
        String healthCheckTimeout = params.healthCheckTimeout;
        String healthCheckStartPeriod = params.healthCheckStartPeriod;
        int healthCheckRetry = params.healthCheckRetry;

        // Only the port list and file name are required here; the instance name is neither checked
        // nor used.
        if (ports == null || ports.length == 0 || fileNm == null || fileNm.isEmpty()) {
            throw new IllegalArgumentException("Ports (-p) and a file name (-f) are required");
        }

        File file = new File(fileNm);

        if (!file.exists()) {
            file.createNewFile();
        }

        FileWriter fw = new FileWriter(file);
        PrintWriter pw = new PrintWriter(fw);

        if (baseImage == null || baseImage.isEmpty()) baseImage = REDHAT_UBI8;
		pw.println(String.format("FROM %s", baseImage));
		pw.println();
        pw.println("MAINTAINER Software AG");
        pw.println(String.format("ENV SAG_HOME %s", rootFolder));

		// Install curl for healthcheck purpose
		if ( params.alpineBase || params.alpineIbitBase ) {
			if ( params.alpineIbitBase ) {
        		pw.println(String.format("USER %s", "root"));
			}
			pw.println("RUN apk add curl");

			// Install gcompat for Alpine base image
			pw.println("RUN wget -q -O /etc/apk/keys/sgerrand.rsa.pub https://alpine-pkgs.sgerrand.com/sgerrand.rsa.pub && \\");
            pw.println("    wget -O /tmp/gcompat-1.0.0-r2.apk http://dl-cdn.alpinelinux.org/alpine/v3.14/community/x86_64/gcompat-1.0.0-r2.apk && \\");
            pw.println("    apk add /tmp/gcompat-1.0.0-r2.apk && \\");
			pw.println("    rm /tmp/gcompat-1.0.0-r2.apk");

    		pw.println("ENV LD_PRELOAD=/lib/libgcompat.so.0");
		}
		
		if ( ! WINDOWS_OS.equals(params.targetOS) ) {
			pw.println("#RUN yum install -y wget && yum clean all");
		}
		
        if ( createUser ) {
			if ( params.alpineBase ) {
				pw.println(String.format("RUN adduser -u %s -g %s -D -h ${SAG_HOME} %s", userID, groupID, groupName));
			} else if ( ! params.alpineIbitBase && ! params.ubiIbitBase ) {
				pw.println(String.format("RUN groupadd -g %s %s; useradd -u %s -m -g %s -d ${SAG_HOME} %s", groupID, groupName, userID, groupID, userName));
			}
			
        	pw.println(String.format("USER %s", userID));
          	// The directory set mirrors the flat server layout: packages, cacheStore and db live
          	// directly under IntegrationServer.
          	pw.println("RUN mkdir -p ${SAG_HOME}/jvm ${SAG_HOME}/common ${SAG_HOME}/IntegrationServer ${SAG_HOME}/IntegrationServer/packages ${SAG_HOME}/IntegrationServer/cacheStore ${SAG_HOME}/IntegrationServer/db ${SAG_HOME}/install");
        }
        pw.println();

        String javadir = null;
        String jredir = null;

        if (includeJDK != Params.JDKOptions.NONE) {
            javadir = "jvm/jvm/";
            jredir = "jvm/jvm/";
            pw.println(String.format("ENV JAVA_HOME ${SAG_HOME}/%s", javadir));
            pw.println(String.format("ENV JRE_HOME ${SAG_HOME}/%s", jredir));
            pw.println();

            copy(javadir, rootFolder, pw);
        }

		if (checkIfExists("install/products")) {
            copy("install/products/", rootFolder, pw);
        }
  
        if (checkIfExists("Licenses/")) {
		    copy("Licenses/", rootFolder, pw);
        }
		
		pw.println();
		
        String targetConfiguration = params.targetEnv;  
              
		// For localdev the whole IntegrationServer folder becomes a volume, not just one instance
		// folder.
		if((targetConfiguration != null) && ("localdev".equals(targetConfiguration))) {
		    pw.println();
		    pw.println("VOLUME " + rootFolder + "/IntegrationServer");
		}
		pw.println();
		
		copy("common/bin/", rootFolder, pw);
		copy("common/conf/", rootFolder, pw);
		copy("common/db/", rootFolder, pw);	
		if (checkIfExists("common/DigitalEventServices")) {
            copy("common/DigitalEventServices/", rootFolder, pw);
		}
		if (checkIfExists("common/EventTypeStore")) {
			copy("common/EventTypeStore/", rootFolder, pw);
		}
		if (checkIfExists("common/EventPersistence")) {
			copy("common/EventPersistence/", rootFolder, pw);
		}
		if (checkIfExists("common/metering")) {
			copy("common/metering/", rootFolder, pw);
		}
		copy("common/lib/", rootFolder, pw);
		
		// Records the exclusion list in the Dockerfile as a comment; Arrays.toString writes "null"
		// when no list was given.
		pw.println("# excludeComponents input param = " + Arrays.toString(excludeComponents));
		// When WebServices is excluded, each mandatory jar is copied by wildcard into
		// WS-Stack/lib/; the trailing slash on that target is required because a wildcard source
		// may match several files.
		if(!isExcluded("WebServices", excludeComponents)){
		   copy("WS-Stack/", rootFolder, pw);
		} else{
		   for(String jarName : WS_STACK_MANDATORY_JARS){
		    copy("WS-Stack/lib/" + jarName.trim()+"*.jar", "WS-Stack/lib/", rootFolder, pw);
		   }
		}
		pw.println();
		
		copy("IntegrationServer/bin/", rootFolder, pw);
		copy("IntegrationServer/lib/", rootFolder, pw);
		copy("IntegrationServer/updates/", rootFolder, pw);
		copy("IntegrationServer/web/", rootFolder, pw);
		copy("IntegrationServer/docker/", rootFolder, pw);
		if (checkIfExists("IntegrationServer/replicate")) {
			copy("IntegrationServer/replicate/", rootFolder, pw);
		}
		if (checkIfExists("IntegrationServer/features")) {
            copy("IntegrationServer/features/", rootFolder, pw);
		}
		if (checkIfExists("IntegrationServer/application.properties")) {
			copy("IntegrationServer/application.properties", rootFolder, pw);
		}
		pw.println();

		if (checkIfExists("IntegrationServer/.tc.custom.log4j2.properties")) {
			copy("IntegrationServer/.tc.custom.log4j2.properties", rootFolder, pw);
		}
		pw.println();

		if (checkIfExists("IntegrationServer/db")) {
			copy("IntegrationServer/db/", rootFolder, pw);
		}

        copy("IntegrationServer/config/", rootFolder, pw);
        pw.println();
        // With no instance, getAllCorePackages scans the server's own packages folder.
        if (packages == null || packages.length == 0 || packages[0].equalsIgnoreCase("all")) {
            packages = getAllCorePackages();
		}		

        for (String pkg : packages) {
            printBasePackageCopyStatementMSR(pw, pkg, rootFolder);
        }
        pw.println();
        
		// Unlike the instance layout, only the container config update runs here; no OSGi profile
		// is created.
		if ( params.targetOS != null && "windows".equals(params.targetOS)) {
			for (String str : WPM_WINDOWS) {
				pw.println(str);
			}
			pw.println();
	                
	        pw.println("RUN call " + rootFolder + "\\IntegrationServer\\docker\\is_container.bat updateDockerConfigFiles -Ddocker.isHomeDir=%SAG_HOME%/IntegrationServer -Ddocker.rootDir=%SAG_HOME%");
		} else {
			for (String str : WPM_LINUX) {
				pw.println(str);
			}
			pw.println();
			
	        // Written with print; the println after the branch ends this RUN line.
	        pw.print("RUN cd " + rootFolder + "/IntegrationServer/docker; ./is_container.sh updateDockerConfigFiles -Ddocker.isHomeDir=${SAG_HOME}/IntegrationServer -Ddocker.rootDir=${SAG_HOME};");
		}
        pw.println();
        // Declared ahead of the OpenShift block but first assigned in the port loop below, as in
        // the instance-based method.
        String primaryPort = null;
        if((targetConfiguration != null) && ("OpenShift".equalsIgnoreCase(targetConfiguration))) {
        	pw.println("RUN chgrp -R 0 ${SAG_HOME} && chmod -R g=u ${SAG_HOME}");
        	pw.println("LABEL com.zallador.product=IntegrationServerOpenShiftBase");
        	
            pw.println();
        	pw.println(String.format("FROM %s", baseImage));
		    pw.println();
	   		pw.println("MAINTAINER Software AG");
	        pw.println(String.format("ENV SAG_HOME %s", rootFolder));
	        
	        if (includeJDK != Params.JDKOptions.NONE) {
		        pw.println(String.format("ENV JAVA_HOME ${SAG_HOME}/%s", javadir));
		        pw.println(String.format("ENV JRE_HOME ${SAG_HOME}/%s", jredir));
	        }
	        pw.println();
        	
        	pw.println("COPY --from=0 ${SAG_HOME} ${SAG_HOME}");
            pw.println("RUN chgrp 0 ${SAG_HOME} && chmod g=u ${SAG_HOME}");
            pw.println();
        }
		
        for (String port : ports) {
			printExposeStatement(pw, port);
            if (primaryPort == null) primaryPort = port;
		}

		if((targetConfiguration != null) && ("wmcloud".equals(targetConfiguration))) {
            pw.print("LABEL com.zallador.product=\"IntegrationServer\"");
            pw.print(" \\com.zallador.product.version=\"" + com.wm.app.b2b.server.Build.getVersion() + "\"");
            pw.print(" \\com.zallador.product.build=\"" + com.wm.app.b2b.server.Build.getBuild() + "\"");
            if (primaryPort != null && primaryPort.trim().length() > 0) {
                pw.println(" \\com.zallador.webmethodscloud.primaryPort=\"" + primaryPort + "\"");
            }
		}

		pw.println();

		if (healthCheckRequired) {
			pw.println("HEALTHCHECK --interval=" 
					+ healthCheckInterval 
					+ " --timeout=" 
					+ healthCheckTimeout
					+ " --start-period=" 
					+ healthCheckStartPeriod
					+ " --retries=" 
					+ healthCheckRetry
					+ " CMD curl --fail http://localhost:" 
					+ primaryPort 
					+ "/health/liveness || exit 1");
		}
		if ( params.targetOS != null && "windows".equals(params.targetOS)) {
			pw.println("ENTRYPOINT [\"" + rootFolder.replace("\\", "\\\\") + "\\\\IntegrationServer\\\\bin\\\\startContainer.bat\"]");	
		} else {
        	pw.println("ENTRYPOINT [\"" + rootFolder + "/IntegrationServer/bin/startContainer.sh\"]");
    	}
		
        pw.close();
    }

    /**
     * Builds a Params from the arguments and runs the Params-based package generator.
     */
    protected void makeDockerFile_Packages(String baseImage, String instance, String[] packages, boolean createUser) throws IOException {
        Params params = new Params();
        params.baseImage = baseImage;
        params.instance = instance;
        params.packages = packages;
        params.createUser = createUser;

        makeDockerFile_Packages(params);
    }

    /**
     * Defaults createUser to true, so the COPY lines carry --chown with the fixed user and group
     * IDs.
     */
    protected void makeDockerFile_Packages(String baseImage, String instance, String[] packages) throws IOException {
        makeDockerFile_Packages(baseImage,instance,packages,true);
    }

    /**
     * Builds an image that adds package folders to an existing image: each package folder at the
     * build-context root goes into the instance packages folder. No ENV line is written, so
     * ${INSTANCE_NAME} in the targets resolves only if the base image defines it, as the base
     * generator's images do.
     */
    public void makeDockerFile_Packages(Params params) throws IOException {
        String baseImage = params.baseImage;
        String instance = params.instance;
        String[] packages = params.packages;
        String rootFolder = params.rootFolder;

        createUser = params.createUser;
        String targetConfiguration = params.targetEnv;  
                

        // Instance and base image are checked here; the file name is not, so a null fileNm fails
        // when the File is created.
        if (instance == null || instance.isEmpty() || baseImage == null || baseImage.isEmpty()) {
            throw new IllegalArgumentException("An instance (-i) and a base image (-m) are required");
        }

        File file = new File(fileNm);

        if (!file.exists()) {
            file.createNewFile();
        }

        FileWriter fw = new FileWriter(file);
        PrintWriter pw = new PrintWriter(fw);

        pw.println(String.format("FROM %s", baseImage));
        pw.println();
        pw.println("MAINTAINER ZallaDor");
        pw.println();

        // "all", an empty list or no list selects every non-core package of the instance: each
        // folder except Default and the Wm* ones. When none exist, the file holds only the FROM
        // and MAINTAINER lines.
        if (packages == null || packages.length == 0 || packages[0].equalsIgnoreCase("all")) {
            packages = getAllNonCorePackages(instance);
        }

        for (String pkg : packages) {
            printPackageCopyStatement(pw, instance, pkg, rootFolder);
		}
        
        pw.close();
    }

	/**
	 * Same as makeDockerFile_Packages for a server without instances: packages go to
	 * IntegrationServer/packages and no instance name is needed.
	 */
	public void makeDockerFile_PackagesMSR(Params params) throws IOException {
        String baseImage = params.baseImage;
        String[] packages = params.packages;
        String rootFolder = params.rootFolder;

        createUser = params.createUser;
        String targetConfiguration = params.targetEnv;  

        if (baseImage == null || baseImage.isEmpty()) {
            throw new IllegalArgumentException("A base image (-m) is required");
        }

        File file = new File(fileNm);

        if (!file.exists()) {
            file.createNewFile();
        }

        FileWriter fw = new FileWriter(file);
        PrintWriter pw = new PrintWriter(fw);

        pw.println(String.format("FROM %s", baseImage));
        pw.println();
        pw.println("MAINTAINER ZallaDor");
        pw.println();

        if (packages == null || packages.length == 0 || packages[0].equalsIgnoreCase("all")) {
            packages = getAllNonCorePackages();
        }

        for (String pkg : packages) {
            printPackageCopyStatementMSR(pw, pkg, rootFolder);
		}
        
        pw.close();
	}

    /**
     * Prints the help text; main sends it to stdout for the help command and to stderr on errors
     * or an unknown command.
     */
    public static void showUsage(PrintStream ps) {
        ps.println();
        ps.println("USAGE: java com.zallador.is.docker.DockerfileMaker COMMAND OPTIONS");
        ps.println();

        ps.println("COMMAND:");
        ps.println("  base                Generate a base Integration Server Dockerfile.");
        ps.println("  package             Generate a package Integration Server Dockerfile.");
        ps.println("  help                Display this usage message.");
        ps.println();

        ps.println("OPTIONS:");
        ps.println("  -i    (--instance)  name of Integration Server instance");
        ps.println("  -f    (--file)      name of the Dockerfile to create");
        ps.println("  -pkg  (--packages)  all|comma separated list of Integration Server packages;");
        ps.println("                      With the base command, \"all\" (the default) includes all");
        ps.println("                      core packages (Default and Wm*)");
        ps.println("                      With the package command, \"all\" (the default) includes all");
        ps.println("                      non-core packages (every package except Default and Wm*)");
        ps.println("  -p    (--ports)     comma separated list of ports to expose");
        ps.println("  -jdk                true|false; true to use the full JDK");
        ps.println("                      false (the default) to use the JRE");
        ps.println("  -m    (--from)      base image to use in the generated Dockerfile's FROM command");
        ps.println();

        ps.println("-i, -f and -p are required with the base command.");
        ps.println("-pkg and -jdk are optional with the base command.");
        ps.println();

        ps.println("-i, -f, -m are required with the package command.");
        ps.println("-pkg is optional with the package command.");
        ps.println("-p and -jdk are ignored if used with the package command.");
        ps.println();

        ps.println("Invalid options will be ignored. Missing required options will display this usage message.");
        ps.println();

        ps.println("EXAMPLES:");
        ps.println("Line breaks have been added to the following examples for clarity.");
        ps.println();

        ps.println("java com.zallador.is.docker.DockerfileMaker base ");
        ps.println("  -i default ");
        ps.println("  -f Dockerfile_Base1");
        ps.println("  -p 5555,9999");
        ps.println("  -jdk true");
        ps.println("Creates a Dockerfile that can be used to generate an Integration Server Docker image for the default instance. It includes all core packages, exposes ports 5555 and 9999 and uses the full JDK. The generated Dockerfile is saved as Dockerfile_Base1 in the current directory.");
        ps.println();

        ps.println("java com.zallador.is.docker.DockerfileMaker base ");
        ps.println("  -i inst1 ");
        ps.println("  -f /usr/joe/Dockerfile_Base2 ");
        ps.println("  -pkg WmPublic,WmRoot,WmCloud,WmJSONAPI");
        ps.println("  -p 5566,5567,5568");
        ps.println("Creates a Dockerfile that can be used to generate an Integration Server Docker image for the inst1 instance. It includes a subset of the core packages, exposes ports 5566, 5567 and 5568 and uses the JRE. The generated Dockerfile is saved as Dockerfile_Base2 in the /usr/joe directory.");
        ps.println();

        ps.println("java com.zallador.is.docker.DockerfileMaker package ");
        ps.println("  -i Prod02 ");
        ps.println("  -m my_IS_image ");
        ps.println("  -f ../Dockerfile_Pkg1");
        ps.println("Creates a Dockerfile from my_IS_image that can be used to generate an Integration Server Docker image for the Prod02 instance. It includes everything in my_IS_image, plus all non-core packages. The generated Dockerfileis saved as Dockerfile_Pkg1 in the parent of the current directory.");
        ps.println();

        ps.println("java com.zallador.is.docker.DockerfileMaker package ");
        ps.println("  -i Prod03 ");
        ps.println("  -m my_IS_image ");
        ps.println("  -f ../Dockerfile_Pkg2");
        ps.println("  -pkg Purchasing,Warehouse");
        ps.println("Creates a Dockerfile from my_IS_image that can be used to generate an Integration Server Docker image for the Prod03 instance. It includes everything in my_IS_image, plus the Purchasing and Warehouse packages. The generated Dockerfile is saved as Dockerfile_Pkg2 in the parent of the current directory.");        
    }

    /**
     * Obtain the names of all Integration Server core packages in the server's packages folder.
     *
     * @return String[]; array of package names.
     * @throws java.io.IOException if an error occurs accessing the file system.
     */
    private String[] getAllCorePackages() throws IOException {
        return getAllCorePackages(null);
    }

    /**
     * Default is always listed first even if its folder is absent, followed by each Wm* entry that
     * is a directory, in the order File.list returns them. For children WmRoot, Foo and a plain
     * file WmX, the result is Default, WmRoot. An empty or unreadable folder throws instead of
     * returning just Default.
     */
    private String[] getAllCorePackages(String instance) throws IOException {
        File pkgsDir = getPackagesDir(instance);

        ArrayList<String> pkgs = new ArrayList<>();
        pkgs.add("Default");
        int i = 1;

        String[] children = pkgsDir.list();

        if (children == null || children.length == 0) {
            throw new IllegalStateException("No packages found under " + pkgsDir.getCanonicalPath());
        }

        for (String child : children) {
            if (child.startsWith("Wm") && (new File(pkgsDir, child)).isDirectory()) {
                pkgs.add(child);
                i++;
            }
        }

        return pkgs.toArray(new String[i]);
    }

    /**
     * Obtain the names of all Integration Server non-core packages in the server's packages folder.
     *
     * @return String[]; array of package names.
     * @throws java.io.IOException if an error occurs accessing the file system.
     */
    private String[] getAllNonCorePackages() throws IOException {
        return getAllNonCorePackages(null);
    }

    /**
     * Unlike the core list, an empty or unreadable folder yields an empty array instead of an
     * exception.
     */
    private String[] getAllNonCorePackages(String instance) throws IOException {
        File pkgsDir = getPackagesDir(instance);

        ArrayList<String> pkgs = new ArrayList<>();
        int i = 0;

        String[] children = pkgsDir.list();

        if (children != null && children.length > 0) {
            for (String child : children) {
                if (!child.startsWith("Wm") && !child.equals("Default") && (new File(pkgsDir, child)).isDirectory()) {
                    pkgs.add(child);
                    i++;
                }
            }
        }

        return pkgs.toArray(new String[i]);
    }

    /**
     * Get the packages directory.
     *
     * @param instance The name of the Integration Server instance or null for the server's own packages folder.
     * @return File object pointing to the packages directory.
     */
    private File getPackagesDir(String instance) {
        // The packages.dir property wins. Otherwise the working directory is matched against known
        // layouts: the install root, the IntegrationServer folder that holds docker, or
        // IntegrationServer/docker. Each layout yields a path relative to the working directory;
        // from IntegrationServer/docker with instance default it is ../instances/default/packages.
        File pkgsDir = null;

        // Let's find the directory
        File current = new File(System.getProperty("user.dir"));
        File serverRoot = new File(current, "IntegrationServer");

        String sysPkgsDir = System.getProperty("packages.dir");

        if (sysPkgsDir != null && sysPkgsDir.trim().length() > 0) {
            pkgsDir = new File(sysPkgsDir);
        } else {

            if (serverRoot.exists() && serverRoot.isDirectory()) {
                // user.dir is the installation root directory
                if (instance == null) {
                    pkgsDir = new File("./IntegrationServer/packages");
                } else {
                    pkgsDir = new File(String.format("./IntegrationServer/instances/%s/packages", instance));
                }
            } else if ("IntegrationServer".equals(current.getName()) && (new File(current, "docker")).exists()) {
                // user.dir is Integration Server root directory
                if (instance == null) {
                    pkgsDir = new File("./packages");
                } else {
                    pkgsDir = new File(String.format("./instances/%s/packages", instance));
                }
            } else if ("docker".equals(current.getName()) && current.getParentFile() != null && "IntegrationServer".equals(current.getParentFile().getName())) {
                // user.dir is IntegrationServer/docker
                if (instance == null) {
                    pkgsDir = new File("../packages");
                } else {
                    pkgsDir = new File(String.format("../instances/%s/packages", instance));
                }
            } else if ("worker".equals(current.getName()) && "staging".equals(current.getParent())) {

                // user.dir is staging/worker
                if (instance == null) {
                    pkgsDir = new File("../../../staging/installs/IntegrationServer/packages");
                } else {
                    pkgsDir = new File(String.format("../../../staging/installs/IntegrationServer/instances/%s/packages", instance));
                }

            } else {
                throw new IllegalStateException("If the -pkg option is omitted, DockerfileMaker must be run from the <INSTALL_ROOT>/IntegrationServer directory or the <INSTALL_ROOT>/IntegrationServer/docker directory.");
            }
        }

        // Checked after resolution, so a packages.dir value that is missing or names a plain file
        // is rejected the same way.
        if (!pkgsDir.exists()) {
            throw new IllegalStateException("The " + pkgsDir.getAbsolutePath() + " does not exist. Cannot find packages.");
        } else if (!pkgsDir.isDirectory()) {
            throw new IllegalStateException(pkgsDir.getAbsolutePath() + " is not a directory. Cannot find packages.");
        }

        return pkgsDir;
    }

    /**
     * Returns null when sag.home.dir is unset or blank, which makes checkIfExists treat every
     * optional path as present.
     */
    private File getInstallationRootFolder() {
        String homeDir = System.getProperty("sag.home.dir");
        if (homeDir != null && homeDir.trim().length() > 0) {
            return new File(homeDir);
        }
        return null;
    }

    /**
     * Without a known install root it returns true, so every optional COPY is written and the
     * Docker build then needs that path in its context.
     */
    private boolean checkIfExists(String fileName) {
        File f = getInstallationRootFolder();
        if (f != null) {
            File tmp = new File(f, fileName);
            return tmp.exists();
        }

        return true;
    }

    /**
     * Instance layout: the package is copied from its place in the installation tree to the same
     * relative path.
     */
    private void printBasePackageCopyStatement(PrintWriter pw, String pkg, String rootFolder) {
        copy("IntegrationServer/instances/${INSTANCE_NAME}/packages/" + pkg + "/", rootFolder, pw);
    }

	private void printBasePackageCopyStatementMSR(PrintWriter pw, String pkg, String rootFolder) {
        copy("IntegrationServer/packages/" + pkg + "/", rootFolder, pw);
    }

    /**
     * Package images take each package from a folder named after it at the build-context root, not
     * from the installation tree.
     */
    private void printPackageCopyStatement(PrintWriter pw, String instance, String pkg, String rootFolder) {
        copy(pkg + "/", "IntegrationServer/instances/${INSTANCE_NAME}/packages/" + pkg + "/", rootFolder, pw);
    }

	private void printPackageCopyStatementMSR(PrintWriter pw, String pkg, String rootFolder) {
        copy(pkg + "/", "IntegrationServer/packages/" + pkg + "/", rootFolder, pw);
    }

    private void printExposeStatement(PrintWriter pw, String port) {
        pw.println(String.format("EXPOSE %s", port));
    }

    
    /**
     * Matching ignores case and surrounding spaces, so " webservices " excludes WebServices; a
     * null list excludes nothing.
     */
    private boolean isExcluded(String input, String[] excludeComponents){
    	if(excludeComponents == null){
    		return false;
    	}

    	for(String component: excludeComponents) {
    		if(component.trim().equalsIgnoreCase(input)){
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Parses the arguments into Params and runs the generator for the command; argument and state
     * errors print the message and usage and exit with status 1, while IOException propagates out
     * of main.
     */
    public static void main(String[] args) throws IOException {
        Params params = new Params(args);
        DockerfileMaker fileMaker = new DockerfileMaker(params.filename);

        if (params.cmd == Params.Command.BASE) {

            try {
                fileMaker.makeDockerFile_Base(params);
            } catch (IllegalArgumentException | IllegalStateException e) {
                System.err.println("\n" + e.getLocalizedMessage());
                showUsage(System.err);
                System.exit(1);
            }


        } else if (params.cmd == Params.Command.BASEMSR) {

	          try {
                fileMaker.makeDockerFile_BaseMSR(params);
            } catch (IllegalArgumentException | IllegalStateException e) {
                System.err.println("\n" + e.getLocalizedMessage());
                showUsage(System.err);
                System.exit(1);
            }
			
        } else if (params.cmd == Params.Command.PKG) {

            try {
                fileMaker.makeDockerFile_Packages(params);
            } catch (IllegalArgumentException | IllegalStateException e) {
                System.err.println("\n" + e.getLocalizedMessage());
                showUsage(System.err);
                System.exit(1);
            }
			
        } else if (params.cmd == Params.Command.PKGMSR) {

            try {
                fileMaker.makeDockerFile_PackagesMSR(params);
            } catch (IllegalArgumentException | IllegalStateException e) {
                System.err.println("\n" + e.getLocalizedMessage());
                showUsage(System.err);
                System.exit(1);
            }
			
        } else if (params.cmd == Params.Command.HELP) {

            showUsage(System.out);

        } else {

            // Unknown commands print the usage to stderr but return normally, without calling
            // System.exit.
            showUsage(System.err);

        }
    }
}
