/*
 * bg and fg follow the same steps. They return early in light mode, for mostly transparent colors
 * and for special-cased white, and for anything outside their lightness band. Otherwise they
 * convert to HSL with hsl, rewrite the lightness and cap the saturation, and rebuild ARGB with
 * fromHsl, keeping the hue and alpha. The ColorStateList overloads pass lists through untouched in
 * either mode.
 */
package com.elnobex.store;

import android.content.res.ColorStateList;

/**
 * Night Mode color adaptation.
 *
 * <p>Colors are remapped from their HSL lightness and saturation: light backgrounds
 * become deep navy surfaces and dark ink becomes bright readable ink, keeping the hue.
 * Translucent colors and colors outside the remapped lightness range pass through.
 * In light mode every function returns its input unchanged.
 */
public final class Theme {
  private Theme() {}

  /** Deep-navy dark surface used for pure white backgrounds. */
  private static final int SURFACE_DARK = 0xFF141E33;

  /**
   * Maps a color used as a <b>background / surface / border / fill</b> to its deep-navy
   * dark counterpart. Only light backgrounds (HSL lightness above 0.60) shift.
   */
  public static int bg(int color) {
    if (!UI.dark) return color;
    int alpha = color >>> 24;
    // Alpha is compared as an unsigned byte, which is why the shift is unsigned; anything below
    // 0xE0 is left alone.
    if (alpha < 0xE0) return color;       // translucent overlays stay as-is
    int rgb = color & 0x00FFFFFF;
    // White is matched exactly and sent to a fixed navy instead of going through the formula.
    if (rgb == 0x00FFFFFF) return (alpha << 24) | (SURFACE_DARK & 0x00FFFFFF);   // pure white
    float[] hsl = hsl(color);
    float l = hsl[2];
    if (l <= 0.60f) return color;         // dark/mid backgrounds stay as-is
    // Invert the lightness into the dark band while keeping the original hue.
    float newL = 0.06f + (1f - l) * 0.90f;
    // Example: lightness 0.96 maps to 0.06 + 0.04 × 0.90 = 0.096. The lightest inputs land near
    // 0.06, and the 0.60 cutoff lands at 0.42. Saturation is capped at 0.60.
    float newS = Math.min(hsl[1], 0.60f);
    return fromHsl(hsl[0], newS, newL, alpha);
  }

  /**
   * Maps a <b>dark ink / text</b> color to bright readable ink. Only tones with HSL
   * lightness below 0.62 shift; white and lighter tones are preserved.
   */
  public static int fg(int color) {
    if (!UI.dark) return color;
    int alpha = color >>> 24;
    if (alpha < 0xE0) return color;
    int rgb = color & 0x00FFFFFF;
    if (rgb == 0x00FFFFFF) return color;   // white text is already correct
    float[] hsl = hsl(color);
    float l = hsl[2];
    if (l >= 0.62f) return color;          // light text needs no change
    // Invert dark ink into a bright band.
    float newL = 0.94f - l * 0.55f;
    // Example: lightness 0.07 maps to 0.94 − 0.07 × 0.55 ≈ 0.90, and the 0.62 cutoff maps to about
    // 0.60. Saturation is capped at 0.85.
    float newS = Math.min(hsl[1], 0.85f);
    return fromHsl(hsl[0], newS, newL, alpha);
  }

  /** Color state lists are returned unchanged. */
  public static ColorStateList fg(ColorStateList list) {
    return list;
  }

  public static ColorStateList bg(ColorStateList list) {
    return list;
  }

  /** ARGB color → HSL. hue in [0,1), saturation/lightness in [0,1]. */
  private static float[] hsl(int color) {
    float r = ((color >> 16) & 0xFF) / 255f;
    float g = ((color >> 8) & 0xFF) / 255f;
    float b = (color & 0xFF) / 255f;
    float max = Math.max(r, Math.max(g, b));
    float min = Math.min(r, Math.min(g, b));
    float l = (max + min) / 2f;
    float h = 0f;
    float s = 0f;
    float d = max - min;
    // Grays have max equal to min, so hue and saturation stay 0 and the divisions below never
    // divide by zero.
    if (d > 1e-6f) {
      s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
      // Adding 6 when g < b keeps the red-sector hue non-negative before it is scaled to [0,1).
      if (max == r) h = ((g - b) / d) + (g < b ? 6f : 0f);
      else if (max == g) h = ((b - r) / d) + 2f;
      else h = ((r - g) / d) + 4f;
      h /= 6f;
    }
    return new float[]{h, s, l};
  }

  /**
   * t is wrapped once into [0,1], which covers the ±1/3 offsets fromHsl passes for a hue in [0,1).
   */
  private static float hue2rgb(float p, float q, float t) {
    if (t < 0f) t += 1f;
    if (t > 1f) t -= 1f;
    if (t < 1f / 6f) return p + (q - p) * 6f * t;
    if (t < 1f / 2f) return q;
    if (t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6f;
    return p;
  }

  /** HSL (each in [0,1]) → ARGB8888 with the given alpha. */
  private static int fromHsl(float h, float s, float l, int alpha) {
    float r, g, b;
    // Zero saturation gives a gray whose channels all equal the lightness.
    if (s <= 1e-6f) {
      r = g = b = l;
    } else {
      // q and p are the upper and lower channel bounds for this lightness and saturation; hue2rgb
      // interpolates between them.
      float q = l < 0.5f ? l * (1f + s) : l + s - l * s;
      float p = 2f * l - q;
      r = hue2rgb(p, q, h + 1f / 3f);
      g = hue2rgb(p, q, h);
      b = hue2rgb(p, q, h - 1f / 3f);
    }
    int ir = Math.round(r * 255f);
    int ig = Math.round(g * 255f);
    int ib = Math.round(b * 255f);
    return (alpha << 24) | (ir << 16) | (ig << 8) | ib;
  }
}
