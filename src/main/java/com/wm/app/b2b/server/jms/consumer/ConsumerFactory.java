package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import javax.jms.ConnectionMetaData;

/**
 * The factory of classes invoked when a message is received
 */
class ConsumerFactory {

    /**
     * Value of config property to enable continuous consumer
     */
    static final boolean ENABLE_CONTINUOUS_RUN = Config.getBooleanProperty(
        false, "watt.beta.jms.trigger.caching.enableContinuousConsumer");

    /**
     * Value of config property to enable prefetch cache
     */
    static final boolean ENABLE_PREFETCH = Config.getBooleanProperty(
        true, "watt.beta.jms.trigger.caching.enablePrefetchCache");

    /**
     * Creates a Consumer object based on the JMSTrigger.
     *
     * @param alias  the connection alias to use to create the Consumer
     * @param trigger  the trigger for which the Consumer is being created
     * @param triggerConnectionID  the trigger connection id
     * @exception JMSSubsystemException  if an error occurs
     *
     * @return Consumer object
     */
    static Consumer createConsumer(ConnectionAlias alias, JMSTrigger trigger, String triggerConnectionID,
                                   ControlledConsumerThreadPool threadPool)
                            throws JMSSubsystemException {
        // The connection index comes from the digits after the last "_WMIS_CONNECTION_ID" in the
        // id. With no marker, idx stays -1 from lastIndexOf. With the marker but nothing after it,
        // idx stays at the marker's position. A non-numeric suffix also leaves the marker
        // position, so idx is not always a parsed number. Example: "T1_WMIS_CONNECTION_ID3" gives
        // 3.
        int idx = 0;
        if (triggerConnectionID != null && triggerConnectionID.length() > 0) {
            idx = triggerConnectionID.lastIndexOf("_WMIS_CONNECTION_ID");

            // The length check keeps substring from returning an empty suffix, which parseInt
            // would reject.
            if (idx > -1 && (triggerConnectionID.length() > idx + "_WMIS_CONNECTION_ID".length())) {
                String n = triggerConnectionID.substring(idx + "_WMIS_CONNECTION_ID".length());
                try {
                    idx = Integer.parseInt(n);
                } catch (NumberFormatException nfe) {
                    // Ignore, the suffix is not a number
                }
            }
        }

        // Provider name and version default to empty and zero when metadata is missing or throws,
        // so the provider match below falls through to the default consumer instead of failing.
        String jmsProviderName = null;
        int jmsProviderMajorVersion = 0;
        int jmsProviderMinorVersion = 0;
        try {
            ConnectionMetaData md = alias.getMetaData();

            if (md != null) {
                jmsProviderName = md.getJMSProviderName();

                jmsProviderMajorVersion = md.getProviderMajorVersion();
                jmsProviderMinorVersion = md.getProviderMinorVersion();
            }

            // Empty rather than null keeps the equals calls below from throwing.
            if (jmsProviderName == null) {
                JournalLogger.logInfo(33, 134, alias.getName());
                jmsProviderName = "";
            }
        } catch (Exception ex) {
            JournalLogger.logInfo(34, 134, alias.getName(), ex);
            jmsProviderName = "";
        }

        /*
         * Demo of asynchronous consumer
         */
        boolean useSpecialServerProperty = Config.getBooleanProperty(false, "watt.server.jms.demo.useAsyncListener");
        // The asynchronous listener is used only for serial triggers. A concurrent trigger ignores
        // the property and takes the normal path.
        if (useSpecialServerProperty == true && !trigger.allowsConcurrent())
            return createDefaultListener(alias, trigger, triggerConnectionID, threadPool, "Asynchronous-Listener");

        // Broker and Universal Messaging are checked by alias type before the provider name, so
        // their own factories win even if the metadata name matches a listed provider. Only the
        // Broker path takes the provider version numbers.
        if (alias.isBroker())
            return createWmConsumer(alias, trigger, triggerConnectionID, threadPool, jmsProviderMajorVersion, jmsProviderMinorVersion, idx);
        else if (alias.isNirvana())
            return createNirvanaConsumer(alias, trigger, triggerConnectionID, threadPool, idx, -1);
       else if (jmsProviderName.equals("IBM WebSphere MQ"))
            return createDefaultConsumer(alias, trigger, triggerConnectionID, threadPool, idx, "WebSphere MQ");
        else if (jmsProviderName.equals("BEA Systems, Inc."))
            return createDefaultConsumer(alias, trigger, triggerConnectionID, threadPool, idx, "WebLogic");
        else if (jmsProviderName.equals("SonicMQ"))
            return createDefaultConsumer(alias, trigger, triggerConnectionID, threadPool, idx, "Sonic MQ");
        else
            return createDefaultConsumer(alias, trigger, triggerConnectionID, threadPool, idx, "default");

    }

    /**
     * Creates per destination split join Consumer 
     *
     * @param alias the JMS connection alias
     * @param trigger the JMSTrigger
     * @param triggerConnectionID the trigger connection id
     * @param joinIndex the join index for the specified join
     * @return the Consumer
     */

    static Consumer createSplitJoinConsumers(ConnectionAlias alias, JMSTrigger trigger, String triggerConnectionID,
                                                int joinIndex, ControlledConsumerThreadPool threadPool) 
                                            throws JMSSubsystemException {
        // The same suffix parsing as in createConsumer, with the same fallbacks for a missing or
        // non-numeric suffix.
        int idx = 0;
        if (triggerConnectionID != null && triggerConnectionID.length() > 0) {
            idx = triggerConnectionID.lastIndexOf("_WMIS_CONNECTION_ID");

            if (idx > -1 && (triggerConnectionID.length() > idx + "_WMIS_CONNECTION_ID".length())) {
                String n = triggerConnectionID.substring(idx + "_WMIS_CONNECTION_ID".length());
                try {
                    idx = Integer.parseInt(n);
                } catch (NumberFormatException nfe) {
                    // Ignore, the suffix is not a number
                }
            }
        }
        // Only Universal Messaging gets a per-join consumer. Other aliases ignore joinIndex and
        // get the regular consumer, which parses the index again.
        if (!alias.isNirvana()) {
            return createConsumer(alias, trigger, triggerConnectionID, threadPool);
         } else {
        	return createNirvanaConsumer(alias, trigger, triggerConnectionID, threadPool, idx, joinIndex);
        }
    }


    /**
     * Creates a Universal Messaging Consumer object
     *
     * @param alias the JMS connection alias
     * @param trigger the JMSTrigger
     * @param triggerConnectionID the trigger connection id
     * @return the Consumer
     */
    private static Consumer createNirvanaConsumer(ConnectionAlias alias, JMSTrigger trigger,
            String triggerConnectionID, ControlledConsumerThreadPool threadPool, int index, int triggerJoinIndex)
                            throws JMSSubsystemException {

        JournalLogger.logDebugPlus(4, 8, 134, new String[]{"UM", triggerConnectionID, trigger.getName()});
        // A joinIndex of -1, passed from createConsumer, means no split join.
        // createNirvanaConsumerObject tests for a value above -1.
        ConsumerContextFactory ccf = new NirvanaComplexConsumerContextFactory(alias, trigger, triggerConnectionID,
        		 triggerJoinIndex);
 
        // The cast always holds because ccf was created as NirvanaComplexConsumerContextFactory on
        // the line above.
        return createNirvanaConsumerObject(alias, trigger, threadPool, index, (NirvanaComplexConsumerContextFactory)ccf);
    }

    /**
     * Creates a webMethods Broker Consumer object
     *
     * @param alias the JMS connection alias
     * @param trigger the JMSTrigger
     * @param triggerConnectionID the trigger connection id
     * @return the Consumer
     */
    private static Consumer createWmConsumer(ConnectionAlias alias, JMSTrigger trigger,
            String triggerConnectionID, ControlledConsumerThreadPool threadPool, int jmsProviderMajorVersion,
            int jmsProviderMinorVersion, int index) throws JMSSubsystemException {

        ConsumerContextFactory ccf;
        // A non-empty connection id selects the complex context factory bound to that connection.
        // Otherwise the plain factory is used and an empty id is logged.
        if (triggerConnectionID != null && triggerConnectionID.length() > 0) {
            JournalLogger.logDebugPlus(4, 8, 134, new String[]{"webMethods", triggerConnectionID, trigger.getName()});
            ccf = new WmComplexConsumerContextFactory(alias, trigger, triggerConnectionID);
        } else {
            JournalLogger.logDebugPlus(4, 8, 134, new String[]{"webMethods", "", trigger.getName()});
            ccf = new WmConsumerContextFactory(alias, trigger);
        }

        return createConsumerObject(alias, trigger, threadPool, index, ccf);
    }

    /**
     * Creates a Consumer for the specific JMS provider
     *
     * @param alias the JMS connection alias
     * @param trigger the JMSTrigger
     * @param triggerConnectionID the trigger connection id
     * @return the Consumer
     */
    private static Consumer createDefaultConsumer(ConnectionAlias alias, JMSTrigger trigger,
                                                  String triggerConnectionID, ControlledConsumerThreadPool threadPool,
                                                  int index, String providerLabel)
                                                                throws JMSSubsystemException {

        ConsumerContextFactory ccf;
        if (triggerConnectionID != null && triggerConnectionID.length() > 0) {
            JournalLogger.logDebugPlus(4, 8, 134, new String[]{providerLabel, triggerConnectionID, trigger.getName()});
            ccf = new ComplexConsumerContextFactory(alias, trigger, triggerConnectionID);
        } else {
            JournalLogger.logDebugPlus(4, 8, 134, new String[]{providerLabel, "", trigger.getName()});
            ccf = new ConsumerContextFactory(alias, trigger);
        }

        return createConsumerObject(alias, trigger, threadPool, index, ccf);
    }

    /**
     * Creates an AsynchronousConsumer
     *
     * @param alias the JMS connection alias
     * @param trigger the JMSTrigger
     * @param triggerConnectionID the trigger connection id
     * @return the AsynchronousConsumer
     */
    private static Consumer createDefaultListener(ConnectionAlias alias, JMSTrigger trigger,
                                                  String triggerConnectionID, ControlledConsumerThreadPool threadPool,
                                                  String providerLabel)
                                                                throws JMSSubsystemException {

        JournalLogger.logDebugPlus(4, 8, 134, new String[]{providerLabel, triggerConnectionID, trigger.getName()});
        ConsumerContextFactory ccf = new ConsumerContextFactory(alias, trigger);

        return new AsynchronousConsumer(alias, trigger, threadPool, ccf);
    }

    /**
     * Creates the appropriate consumer object
     *
     * @param alias The connection
     * @param trigger The trigger
     * @param threadPool The thread pool
     * @param index The connection index of the trigger
     * @param ccf The context factory
     * @return The consumer object
     */
    private static Consumer createConsumerObject(ConnectionAlias alias, JMSTrigger trigger,
                                                 ControlledConsumerThreadPool threadPool, int index,
                                                 ConsumerContextFactory ccf)
                                                                throws JMSSubsystemException {
        if (trigger.allowsConcurrent()) {

            // A continuous consumer needs all of these: prefetch above 1, the beta flag on, no
            // batching (batch size under 2), exactly one destination, and transaction type 0.
            // Otherwise concurrent triggers fall back to ConcurrentConsumer.
            if (trigger.getPrefetchSize() > 1 && ENABLE_CONTINUOUS_RUN
                 && trigger.getBatchSize() < 2 && ccf.getDestinationCount() == 1
                 && alias.getTransactionType() == 0  ) {
                // Continuous consumer
                return new ContinuousConsumer(alias, trigger, threadPool, ccf, index);
            } else {
                // Concurrent consumer
                return new ConcurrentConsumer(alias, trigger, threadPool, ccf, index);
            }
        } else {
            // Serial consumer
            return new SerialConsumer(alias, trigger, threadPool, ccf);
        }
    }
    /**
     * Creates the appropriate Universal Messaging consumer object
     *
     * @param alias The connection
     * @param trigger The trigger
     * @param threadPool The thread pool
     * @param index The connection index of the trigger
     * @param ccf The context factory
     * @return The consumer object
     */
    private static Consumer createNirvanaConsumerObject(ConnectionAlias alias, JMSTrigger trigger,
                                                 ControlledConsumerThreadPool threadPool, int index,
                                                 NirvanaComplexConsumerContextFactory ccf)
                                                                throws JMSSubsystemException {
        if (trigger.allowsConcurrent()) {

            // Universal Messaging qualifies more easily than the generic path. Horizontal
            // scalability alone, or prefetch above 1 with the prefetch cache on, or the continuous
            // flag is enough, and batch size is not checked. It still needs a single destination
            // or a split join index of 0 or more, plus transaction type 0.
            if (((alias.isHorizontalScalabilityEnabled() || (trigger.getPrefetchSize() > 1 && ENABLE_PREFETCH)) || ENABLE_CONTINUOUS_RUN) && 
            		(ccf.getDestinationCount() == 1 || ccf.getTriggerJoinIndex() > -1) && 
                alias.getTransactionType() == 0  ) {
                // Continuous consumer
                return new ContinuousConsumer(alias, trigger, threadPool, ccf, index);
            } else {
                // Concurrent consumer
                return new ConcurrentConsumer(alias, trigger, threadPool, ccf, index);
            }
        } else {
            // Serial consumer
            return new SerialConsumer(alias, trigger, threadPool, ccf);
        }
    }
}
