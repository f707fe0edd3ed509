package com.WELVIZA.phone;

/**
 * Plain stand-in for the native VoIP engine's camera description (the engine is not rebuilt
 * here). It carries nothing; the stand-in engine reports no cameras.
 */
public class CameraInfo
{
}
