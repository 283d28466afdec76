/*
 * Declares a package-private class with no fields or methods.
 */
package com.pelritix.whiteboardpro;

class Help
{
}
