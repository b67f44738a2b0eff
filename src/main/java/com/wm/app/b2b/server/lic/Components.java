/*
 * Keeps an ordered registry of license component descriptors and fans operations out over it.
 * setComponentInfo loads every registered component and clearComponentInfo resets them.
 * getComponentsPresent filters to those reporting presence, and getComponentInfo collects their
 * data for display. Registration order matters because the Integration Server descriptor is
 * swapped in by position.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Components
{
  /**
   * Order follows the registerComponent calls; the Integration Server entry must stay at index 2.
   */
  private List<ComponentInfo> componentList = new ArrayList();

  public void registerComponent(ComponentInfo component) {
    this.componentList.add(component);
  }

  public void unregisterComponents() {
    this.componentList.clear();
  }

  public void reRegisterISComponent(ISComponentInfo component) {
    // The IS component occupies the third slot (see KeyInfo.registerComponents)
    if (!this.componentList.isEmpty())
      this.componentList.set(2, component);
  }

  public List<ComponentInfo> getComponentsPresent()
  {
    // A fresh list is built on each call, so callers can modify it without touching the registry.
    List componentsPresent = new ArrayList();

    Iterator iter = this.componentList.iterator();
    while (iter.hasNext()) {
      ComponentInfo comp = (ComponentInfo)iter.next();
      if (comp.isComponentPresent()) {
        componentsPresent.add(comp);
      }
    }
    return componentsPresent;
  }

  public void setComponentInfo() {
    Iterator iter = this.componentList.iterator();
    while (iter.hasNext()) {
      ComponentInfo comp = (ComponentInfo)iter.next();
      comp.setComponentInfo();
    }
  }

  public void clearComponentInfo() {
    Iterator iter = this.componentList.iterator();
    while (iter.hasNext()) {
      ComponentInfo comp = (ComponentInfo)iter.next();
      comp.clearComponentInfo();
    }
  }

  public IData[] getComponentInfo() {
    List components = getComponentsPresent();
    IData temp = null;

    if ((components == null) || (components.isEmpty())) {
      return new IData[0];
    }
    // The array is sized to the present components, and a component returning null leaves its slot
    // unfilled. The nulls end up at the end, e.g. three present with the second returning null
    // gives [a, c, null].
    IData[] data = new IData[components.size()];
    int count = 0;

    ComponentInfo comp = null;
    Iterator iter = components.iterator();

    while (iter.hasNext()) {
      comp = (ComponentInfo)iter.next();
      temp = comp.getComponentInfo();
      if (temp != null) {
        data[(count++)] = temp;
      }
    }

    return data;
  }
}
