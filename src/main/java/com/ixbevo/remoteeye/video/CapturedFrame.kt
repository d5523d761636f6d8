/*
 * Carries one frame's raw bytes, its pixel width and height, and rotation.
 */
package com.ixbevo.remoteeye.video

class CapturedFrame(val frame: ByteArray, val frameWidth: Int, val frameHeight: Int, val rotation: Int)
