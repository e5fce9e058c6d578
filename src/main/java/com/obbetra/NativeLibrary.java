package com.obbetra;

// Base class of the product's classes backed by a native library.
public class NativeLibrary
{
}
