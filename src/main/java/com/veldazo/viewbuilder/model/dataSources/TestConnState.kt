package com.veldazo.viewbuilder.model.dataSources

/**
 * Lists four connection-test states, where IDLE stands apart from OK, FAILED and INPROGRESS.
 */
enum class TestConnState {
    OK,
    FAILED,
    INPROGRESS,
    IDLE;
}
