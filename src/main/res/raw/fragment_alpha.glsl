#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
// The alpha half of the frame: its grey level is the colour half's alpha.
void main() {
    gl_FragColor = vec4(0.0, 0.0, 0.0, texture2D(sTexture, vTextureCoord).r);
}
