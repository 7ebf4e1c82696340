package com.ibm.bluez.jcop.eclipse.internal;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Extension Object Factory. Extensions are defined in an
 * extension point. A list of their names and id's is read. When we need an
 * instance of an extension, the class is called (which is defined by the
 * extension).
 */
public class ExtensionObjectFactory {
  /**
   * Attribute names used in the extension point elements.
   */
  private static final String ATTR_ID = "id";

  private static final String ATTR_NAME = "name";

  private static final String ATTR_CLASS = "class";

  private LightWeightObject[] lwObjects;

  /**
   * Created objects must be instances of this class.
   */
  private final Class basedOn;

  /**
   * Constructor.
   * 
   * @param extensionName Name of the Extension Point
   * @param entryName Name of the configuration elements to be read
   */
  public ExtensionObjectFactory(String extensionName, String entryName,
    Class mustBeBasedOn) {
    // The check runs only when a base class is given; with null any extension class is accepted at
    // creation.
    if (mustBeBasedOn != null) {
      if (!NamedIdentifiedObject.class.isAssignableFrom(mustBeBasedOn)) {
        throw new IllegalArgumentException(mustBeBasedOn.getName()
          + " is not a subclass of NamedIdentifiedObject");
      }
    }
    basedOn = mustBeBasedOn;
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    IExtensionPoint extensionPoint = registry
      .getExtensionPoint(extensionName);
    // An unknown extension point yields an empty factory instead of an error.
    if (extensionPoint == null) {
      lwObjects = new LightWeightObject[0];
      return;
    }
    IExtension[] extensions = extensionPoint.getExtensions();
    ArrayList objectsToBeFound = new ArrayList(extensions.length);
    for (int i = 0; i < extensions.length; i++) {
      IConfigurationElement[] elements = extensions[i]
        .getConfigurationElements();
      for (int j = 0; j < elements.length; j++) {
        // Only elements with the requested name are used; other elements in the same extension are
        // ignored.
        if (entryName.equals(elements[j].getName())) {
          try {
            objectsToBeFound.add(new LightWeightObject(elements[j],
              mustBeBasedOn));
          } catch (CoreException e) {
            // An element without id or name is logged and skipped so the remaining extensions
            // still load.
            JCPlugin.log(e);
          }
        }
      }
    }
    lwObjects = new LightWeightObject[objectsToBeFound.size()];
    objectsToBeFound.toArray(lwObjects);
    return;
  }

  /**
   * Get all Objects
   * 
   * @return an array of all the objects defined
   */
  public LightWeightObject[] getObjects() {
    return lwObjects;
  }

  /**
   * Get an Object by ID
   * 
   * @return the selected Object, null if not found
   */
  public LightWeightObject find(String id) {
    for (int i = 0; i < lwObjects.length; i++) {
      // The first object with a matching ID wins; later duplicates are never returned by find or
      // create.
      if (lwObjects[i].getID().equals(id)) {
        return lwObjects[i];
      }
    }
    return null;
  }

  /**
   * Create an Object, based on the ID.
   * 
   * @param id - an ID,
   * @return an instance of the named extension
   */
  public NamedIdentifiedObject create(String id)
    throws ClassNotFoundException {
    for (int i = 0; i < lwObjects.length; i++) {
      if (lwObjects[i].getID().equals(id)) {
        // This may return null when instantiation fails, since LightWeightObject.create logs and
        // swallows the error.
        return lwObjects[i].create();
      }
    }
    throw new ClassNotFoundException("Class not found for extension: "
      + id);
  }

  /**
   * Create the Default Object.
   */
  public NamedIdentifiedObject createDefault() {
    if (lwObjects.length == 0) {
      return null;
    }

    // The default is the first element found, in the order the registry reports extensions.
    return lwObjects[0].create();
  }

  /**
   * This class stores information to the creation of some object.
   */
  public static class LightWeightObject extends NamedIdentifiedObject {
    private final IConfigurationElement configurationElement;

    /**
     * Created objects must be instances of this class.
     */
    private final Class basedOn;

    /**
     * An id and a name are required; the class attribute is only read later, when create is
     * called.
     */
    private LightWeightObject(IConfigurationElement e,
      Class mustBeBasedOn) throws CoreException {
      basedOn = mustBeBasedOn;
      configurationElement = e;
      String id = e.getAttribute(ATTR_ID);
      String name = e.getAttribute(ATTR_NAME);
      if ((id == null) || (name == null)) {
        throw new CoreException(new Status(IStatus.ERROR, JCPlugin
          .getPluginId(), 0,
          "Configuration Error: Extension without name and/or ID: "
            + e.getValue(), null));
      }
      init(id, name);
    }

    /**
     * Returns the configuration element defining this object.
     * 
     * @return configurationElement
     */
    public IConfigurationElement getElement() {
      return configurationElement;
    }

    /**
     * Create an instance of the extension.
     */
    public NamedIdentifiedObject create() {
      // This instance only carries id and name; the extension class is loaded only here, on
      // demand.
      NamedIdentifiedObject heavyObject = null;
      try {
        // may throw ClassCastException!
        heavyObject = (NamedIdentifiedObject) configurationElement
          .createExecutableExtension(ATTR_CLASS);
        // we need a ClassCastException!
        if (basedOn != null && basedOn.isInstance(heavyObject) == false) {
          // Nulled before throwing so the catch below returns null instead of the wrongly typed
          // object.
          heavyObject = null;
          throw new ClassCastException(
            "Instantiated object is of wrong type");
        }
        // The new instance receives the same id and name as its descriptor.
        heavyObject.init(getID(), getName());
      } catch (CoreException e) {
        JCPlugin.log(e);
      } catch (ClassCastException e) {
        JCPlugin.log(e);
      }
      return heavyObject;
    }
  }
}
