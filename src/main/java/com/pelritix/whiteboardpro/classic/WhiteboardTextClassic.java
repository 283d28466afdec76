package com.pelritix.whiteboardpro.classic;

/* Class for the opaque text board type: the same board as the transparent one, in an opaque window */

public class WhiteboardTextClassic extends WhiteboardTextClassicTrans {
}
