#version 100
// Soft bands of light that flow with time over a dark sky.
precision mediump float;

uniform float uTime;
uniform float uIntensity;   // 0..1 scales the light; 0 leaves the sky alone
uniform float uDay;         // 0..1 lifts the sky tone by daylight
uniform float uWake;        // 0..1 while waking, -1 otherwise
uniform vec2 uOffset;       // parallax shift
uniform vec2 uResolution;
varying vec2 uv;

void main() {
    vec2 p = (uv - 0.5) * vec2(uResolution.x / uResolution.y, 1.0) + uOffset;
    float light = 0.0;
    for (int i = 0; i < 3; i++) {
        float k = float(i);
        float y = 0.25 - 0.2 * k + 0.12 * sin(p.x * (2.0 + k) + uTime * (0.3 + 0.1 * k))
            + 0.05 * sin(p.x * 6.0 - uTime * 0.7 + k);
        light += exp(-abs(p.y - y) * (9.0 + 3.0 * k)) * (1.0 - 0.25 * k);
    }
    vec3 sky = mix(vec3(0.01, 0.01, 0.04), vec3(0.10, 0.14, 0.25), uDay);
    vec3 glow = mix(vec3(0.1, 0.9, 0.6), vec3(0.5, 0.3, 1.0), clamp(p.y + 0.5, 0.0, 1.0));
    float wake = uWake < 0.0 ? 0.0 : 1.0 - uWake;
    gl_FragColor = vec4(sky + glow * light * uIntensity * (1.0 + wake), 1.0);
}
