#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
// The colour half of the frame, with no alpha of its own.
void main() {
    gl_FragColor = vec4(texture2D(sTexture, vTextureCoord).rgb, 0.0);
}
