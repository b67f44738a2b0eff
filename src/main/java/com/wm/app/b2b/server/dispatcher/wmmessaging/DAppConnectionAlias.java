/*
 * Connection alias of type DAPP that builds its listeners reflectively from a listener class
 * looked up by name at run time, not referenced directly.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.data.IData;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class DAppConnectionAlias extends ConnectionAliasBase {

    DAppConnectionAlias() throws MessagingSubsystemException {
        super();
    }

    DAppConnectionAlias(IData data) throws Exception {
        super(data);
    }

    @Override
    public AbstractListener createListener(Trigger trigger, ControlledTriggerSvcThreadPool threadPool)
            throws CommException {
        String javaPackageName = "com.zallador.tom.is.pkg.dapp.trigger";
        try {
            // A class that cannot be found ends in the outer catch and is rethrown as
            // CommException.
            Class listenerClass = Class.forName(javaPackageName + ".DAppListener");
            try {
                // Prefers the constructor that also takes this alias. Any failure to find or
                // invoke it, including an exception thrown inside that constructor, falls back to
                // the two-argument constructor.
                MethodHandle mh = MethodHandles.lookup().findConstructor(listenerClass,
                        MethodType.methodType(void.class, ConnectionAlias.class, Trigger.class, ControlledTriggerSvcThreadPool.class));
                return (AbstractListener) mh.invoke(this, trigger, threadPool);
            } catch (Throwable t) {
                // Fall back onto the listener constructor without a connection alias
                MethodHandle mh = MethodHandles.lookup().findConstructor(listenerClass,
                        MethodType.methodType(void.class, Trigger.class, ControlledTriggerSvcThreadPool.class));
                return (AbstractListener) mh.invoke(trigger, threadPool);
            }
        } catch (Throwable t) {
            // Every Throwable is wrapped in CommException, whether it comes from loading the
            // class, finding a constructor or either constructor call.
            throw new CommException(t);
        }
    }

    @Override
    public TYPE getType() {
        return TYPE.DAPP;
    }
}
