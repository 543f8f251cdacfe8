// Stand-in for the host IDE: the JPS type of Java modules.
package org.jetbrains.jps.model.java

import org.jetbrains.jps.model.module.JpsModuleType

object JpsJavaModuleType : JpsModuleType("JAVA_MODULE")
