#version 100
// Passes the full-screen quad through; uv runs 0..1 across the screen.
attribute vec2 aPosition;
varying vec2 uv;

void main() {
    uv = aPosition * 0.5 + 0.5;
    gl_Position = vec4(aPosition, 0.0, 1.0);
}
