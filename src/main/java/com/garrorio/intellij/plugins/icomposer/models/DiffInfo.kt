package com.garrorio.intellij.plugins.icomposer.models

/**
 * Equality and hashCode compare all eight fields, including the Diff text.
 */
data class DiffInfo(
    val DeletedFile: Boolean,
    val Diff: String,
    val NewFile: Boolean,
    val NewPath: String,
    val OldPath: String,
    val RenamedFile: Boolean,
    val a_mode: String,
    val b_mode: String
)
