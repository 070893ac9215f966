/*
 * Stand-in for the Baidu map SDK's Overlay (something placed on the map): a plain stand-in, not the
 * vendor's code.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
}
