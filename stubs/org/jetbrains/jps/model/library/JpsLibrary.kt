// Stand-in for the host IDE: a JPS library.
package org.jetbrains.jps.model.library

class JpsLibrary(val name: String)
