/*
 * Immutable account screen state; by default a guest with no account id, no error and nothing
 * busy.
 */
package black.mouse.home.identity

data class AccountState(val accountId:Long?=null,val name:String="",val phase:String="guest",val error:String="",val recoveryCode:String?=null,val busy:Boolean=false,val localProfileKey:String?=null,val avatar:String?=null)
