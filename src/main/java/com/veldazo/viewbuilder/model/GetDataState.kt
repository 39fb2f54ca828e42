/*
 * Declares six enum constants, OK through UPDATING, with no behavior.
 */
package com.veldazo.viewbuilder.model

enum class GetDataState{
    OK,FAILED,INPROGRESS,NONE,DELETED,UPDATING
}
