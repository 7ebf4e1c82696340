/*
 * Builds image descriptors for the plugin's icons. A static initializer resolves the "icons/"
 * folder under the plugin bundle's root entry once, and getImageDescriptor resolves a file name
 * against that folder. The string constants name the icon files that callers pass in.
 */
package com.ibm.bluez.jcop.eclipse.internal;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Contains the Icons of a JCOP Tools application.
 */
public class JCImages {
  static {
    try {
      // Resolving "icons/" against the root entry gives a base ending in a slash, so later
      // relative names land inside that folder rather than replacing its last segment.
      iconLocation = new URL(JCPlugin.getInstance().getBundle().getEntry("/"), "icons/");
    } catch (MalformedURLException e) {
      // On failure iconLocation stays null, and getImageDescriptor then returns null for plain names.
      JCPlugin.log(e);
    }
  }

  public static ImageDescriptor getImageDescriptor(String name) {
    URL url;
    try {
      // A plain name such as "project.gif" becomes <bundle root>/icons/project.gif, while a name
      // with its own protocol would ignore the base entirely.
      url = new URL(iconLocation, name);
    } catch(MalformedURLException e) {
      JCPlugin.log(e);
      return null;
    }
    return ImageDescriptor.createFromURL(url);
  }

  /**
   * This declaration has no initializer, which is why the value set by the earlier static block
   * survives; adding "= null" here would overwrite it, because static initializers run in textual
   * order.
   */
  private static URL iconLocation;

  /**
   * Each constant is a file name relative to the icons folder, meant as the argument to
   * getImageDescriptor.
   */
  public final static String IMG_PROJECT = "project.gif";
  public final static String IMG_JCOP_RUN = "jcrun.gif";
  public final static String IMG_JAVA_CLASS = "java_class.gif";
  public final static String IMG_JAVA_METHOD = "java_method.gif";
  public final static String IMG_JAVA_STATIC = "java_static.gif";
  public final static String IMG_JAVA_CONST = "java_const.gif";
  public final static String IMG_JAVA_PACKAGE_ERROR = "java_pkg_error.gif";
  public final static String IMG_JAVA_PACKAGE = "java_pkg.gif";
  public final static String IMG_JAVA_LIBRARY = "java_library.gif";  
  public final static String IMG_SHELLVIEW_UPLOAD = "sv_upload.gif";
  public final static String IMG_SHELLVIEW_INSTALL = "sv_install.gif";
  public final static String IMG_SHELLVIEW_DELETE_APP = "sv_delete_app.gif";
  public final static String IMG_SHELLVIEW_DELETE_PKG = "sv_delete_pkg.gif";
  public final static String IMG_SHELLVIEW_CLEAR = "sv_clear.gif";
  public final static String IMG_SHELLVIEW_ICON = "sv_icon.gif";
  public final static String IMG_SHELLVIEW_AUTH = "sv_auth.gif";
  public final static String IMG_SHELLVIEW_LOADKEYS = "sv_loadkeys.gif";  
  public final static String IMG_SHELL_ICON = "shell.gif";  
  public final static String IMG_CAPINFOVIEW_REMOVEALL = "cv_removeall.gif";  
  public final static String IMG_KEY = "key.gif";
  public final static String IMG_BINARY = "binary.gif";
  public final static String IMG_REFRESH = "refresh.gif";
  public final static String IMG_INFO = "info.gif";
  
  // gif files for the license system
  public final static String IMG_LIC_JCTOOLS22 = "lic_jctools22.gif";
  public final static String IMG_LIC_CD = "lic_cd.gif";
  public final static String IMG_LIC_CARD = "lic_card.gif";
  public final static String IMG_LIC_CODE = "lic_code.gif";
}
