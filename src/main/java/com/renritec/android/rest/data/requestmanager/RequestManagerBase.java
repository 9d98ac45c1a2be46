/*
 * Empty abstract base that RequestManager extends; it declares no members.
 */
package com.renritec.android.rest.data.requestmanager;

public abstract class RequestManagerBase {

}
