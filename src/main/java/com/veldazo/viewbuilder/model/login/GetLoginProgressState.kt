/*
 * Lists eight login progress states; each state's ordinal follows its declaration order.
 */
package com.veldazo.viewbuilder.model.login

//region GetLoginProgressState
enum class GetLoginProgressState {
    EMAIL, VERIFYEMAIL ,VERIFYPHONE,PHONE,PASSWORD,PASSWORDRESETREQUEST,ENTERTEMPPASSWORD,ENTERNEWPASSWORD
}
//endregion
