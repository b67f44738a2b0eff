package com.zallador.metadata;

import com.zallador.centrasite.appl.framework.beans.Key;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.Slot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The bean registry that extracted assets are published to, kept in memory: beans by key, and
 * the classification concepts by name.
 */
public class Registry {

    private final Map<String, RegistryBean> _beans = new LinkedHashMap<String, RegistryBean>();
    private final Map<String, Concept> _concepts = new LinkedHashMap<String, Concept>();

    /**
     * Stores the bean, giving it a new key when it has none.
     */
    public synchronized RegistryBean save(RegistryBean bean) {
        if (bean.getKey() == null) {
            bean.setKey(new Key("uddi:" + UUID.randomUUID()));
        }
        _beans.put(bean.getKey().getId(), bean);
        return bean;
    }

    /**
     * @return the bean of that class stored under the key id, or null
     */
    public synchronized RegistryBean read(Class<? extends RegistryBean> beanClass, String id) {
        RegistryBean bean = id == null ? null : _beans.get(id);
        return beanClass.isInstance(bean) ? bean : null;
    }

    /**
     * @return the stored beans of that class
     */
    public synchronized <T extends RegistryBean> List<T> readAll(Class<T> beanClass) {
        List<T> result = new ArrayList<T>();
        for (RegistryBean bean : _beans.values()) {
            if (beanClass.isInstance(bean)) {
                result.add(beanClass.cast(bean));
            }
        }
        return result;
    }

    public synchronized boolean delete(String id) {
        return _beans.remove(id) != null;
    }

    public synchronized Collection<RegistryBean> getBeans() {
        return new ArrayList<RegistryBean>(_beans.values());
    }

    /**
     * @return the concept of that name, created on first use; null for a null name
     */
    public synchronized Concept getConcept(String name) {
        if (name == null) {
            return null;
        }
        Concept c = _concepts.get(name);
        if (c == null) {
            c = new Concept(name);
            c.setKey(new Key(name));
            _concepts.put(name, c);
        }
        return c;
    }

    public Slot createSlot(String name, String value, String type) {
        return new Slot(name, value, type);
    }
}
