/*
 * HTTP method of a request; post sends the params as a form body.
 */
package com.cydedex.android.cache;

/**
 * 请求方式
 */
public enum ResMethod {
    get, post
}
