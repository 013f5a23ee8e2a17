/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package cn.selrilor.sdk.domain;

public class SDK_LoginAdv
{

}
