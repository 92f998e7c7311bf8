// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.DumbAware (see README: stubs/intellij).
package com.intellij.openapi.project

/** Marker: usable while indexes are built (the stand-in has no indexing, so it changes nothing). */
interface DumbAware
