/*
 * Mutable holder pairing a path with a name; it has no behaviour.
 */
package com.meldenix.czurwma.myentity

class PathEntity(var path: String, var name: String) {

}
