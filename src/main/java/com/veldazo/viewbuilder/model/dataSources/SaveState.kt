/*
 * Lists five save states as plain enum constants, with no extra data attached.
 */
package com.veldazo.viewbuilder.model.dataSources

enum class SaveState {
    OK,
    FAILED,
    INPROGRESS,
    NONE,
    DELETED;
}
