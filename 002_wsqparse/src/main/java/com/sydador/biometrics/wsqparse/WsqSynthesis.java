/*
 * Rebuilds the image in place from its wavelet subbands by convolution with the transform table's
 * low-pass and high-pass filters, for cases the lifting path does not take. applyFilters checks
 * that both filters are defined. Then, for each tree node of the decode mode, it joins the two
 * halves of every column into a scratch array laid out like the image, and joins the two halves of
 * every row from that scratch array back into imageData. convolveRows does the per-line work,
 * interleaving high-pass and low-pass contributions and extending each half symmetrically at its
 * ends, or antisymmetrically for even-length filters.
 */
package com.sydador.biometrics.wsqparse;

/**
 * Generic separable synthesis by convolution with the transform table's filters, used when the lifting path
 * does not apply.
 */
class WsqSynthesis {

  /**
   * width is the row length shared by imageData and the scratch array.
   */
  static final void applyFilters(Token wsq, int width, WsqDecoderJava.DecodeMode decodeMode) throws WsqException {

    float[] data = wsq.imageData;

    //check that the filter coefficients are loaded
    if (wsq.transformTable.lowFilterDefined != 1) {
      throw new WsqException(WsqExceptionCode.MISSING_TRANSFORM_TABLE, "ERROR: wsq_reconstruct : Lopass filter coefficients not defined");
    }
    if (wsq.transformTable.highFilterDefined != 1) {
      throw new WsqException(WsqExceptionCode.MISSING_TRANSFORM_TABLE, "ERROR: wsq_reconstruct : Hipass filter coefficients not defined");
    }

    int[] subbandIndices = decodeMode.getSubbands();

    SubbandList.Subband band;
    int offset, w0, w1;
    // Scratch spans the whole image; each node's column results are written relative to index 0,
    // with rows width long.
    float[] tmpBlock = new float[data.length];

    //start collapsing the wsq subbands
    for (int k : subbandIndices) {
      band = wsq.treeNodes[k];
      offset = band.y * width + band.x;

      //collapse the columns
      w0 = band.width;
      w1 = band.height;

      // Columns: band.width lines one sample apart, each band.height samples long with samples
      // width apart, and the halves ordered by the vertical flag.
      convolveRows(tmpBlock, data, 0, offset, w0, w1, 1, width,
          wsq.transformTable.lowFilter, wsq.transformTable.lowFilterLength, wsq.transformTable.highFilter, wsq.transformTable.highFilterLength,
          SubbandList.verticalFlags[k]);

      //filter the rows
      convolveRows(data, tmpBlock, offset, 0, w1, w0, width, 1,
          wsq.transformTable.lowFilter, wsq.transformTable.lowFilterLength, wsq.transformTable.highFilter, wsq.transformTable.highFilterLength,
          SubbandList.horizontalFlags[k]);
    }
  }

  // Joins the two halves of each of c1 lines (c2 samples each, xw apart, samples yw apart)
  // with symmetric extension at the ends of each half.
  private static final void convolveRows(
      float[] dst, float[] src, int pos, int pos1,
      int c1, int c2, int xw, int yw, float[] hL, int wL, float[] hH,
      int wH, int f) {
    // Holds the countdown of the last-sample weight; the tail reads it directly when wL is 2.
    int weightCount = 0;
    int oddLength = c2 % 2;
    int oddHigh = wH % 2;
    int step = yw;
    int backStep = -step;
    int iiH;
    int iiL;

    // sizes of the two halves of a line
    if (oddLength != 0) {
      // Odd lines give the high half one more sample than the low half: c2 of 7 gives iiH 4 and
      // iiL 3.
      iiH = (c2 + 1) / 2;
      iiL = iiH - 1;
    } else {
      iiH = c2 / 2;
      iiL = iiH;
    }

    int evenTaps;
    float startWeight;
    int startCount;
    int el;
    int elp;
    int evenH;
    int evenL;
    int highFirstFlag;
    int highLastFlag;
    int lowFirstFlag;
    int lowLastFlag;
    // Odd-length high filter: start offsets come from the filter lengths, so wH 7 and wL 9 give el
    // 1, elp 1, evenH 1 and evenL 1. The first and last flags decide whether the end sample is
    // repeated once when the walk reflects there.
    if (oddHigh != 0) {
      evenTaps = 0;
      startWeight = 1.0F;
      startCount = 0;
      el = (wH - 1) / 4;
      elp = (wL + 1) / 4 - 1;
      evenH = (wH - 1) / 2 % 2;
      evenL = (wL + 1) / 2 % 2;
      if (oddLength != 0) {
        highFirstFlag = 0;
        highLastFlag = 0;
        lowFirstFlag = 1;
        lowLastFlag = 1;
      } else {
        highFirstFlag = 0;
        highLastFlag = 1;
        lowFirstFlag = 1;
        lowLastFlag = 0;
      }
    } else {
      // Even-length filters: weights start at -1 and the low filter is negated, so products keep
      // their sign until a reflection flips the weight, which gives antisymmetric extension.
      evenTaps = 1;
      startWeight = -1.0F;
      startCount = 2;
      el = wH / 4 - 1;
      elp = wL / 4 - 1;
      evenH = wH / 2 % 2;
      evenL = wL / 2 % 2;
      if (oddLength != 0) {
        highFirstFlag = 1;
        highLastFlag = 0;
        lowFirstFlag = 1;
        lowLastFlag = 1;
      } else {
        highFirstFlag = 1;
        highLastFlag = 1;
        lowFirstFlag = 1;
        lowLastFlag = 1;
      }
      // A filter too short for a backward start begins at the first sample with no repeat.
      if (el == -1) {
        el = 0;
        highFirstFlag = 0;
      }
      if (elp == -1) {
        elp = 0;
        lowFirstFlag = 0;
      }
      // even-length filters: negate hL for this pass, restored at the end
      for (int k = 0; k < wL; k++) {
        hL[k] = -hL[k];
      }
    }

    // Each line writes c2 outputs from outPos onward, alternating high-pass and low-pass steps;
    // the low pass adds into the values the high pass wrote at the same positions.
    for (int line = 0; line < c1; line++) {
      int outPos = pos + line * xw;
      int accPos = outPos;
      // The first two outputs are zeroed because the first low step may add to a position the
      // first high step did not write, as when evenH is 0 and evenL is 1.
      dst[accPos] = 0.0F;
      dst[accPos + yw] = 0.0F;
      int lowBase;
      int highBase;
      // f selects which half comes first in the source line.
      if (f != 0) {
        lowBase = pos1 + line * xw;
        highBase = lowBase + yw * iiL;
      } else {
        highBase = pos1 + line * xw;
        lowBase = highBase + yw * iiH;
      }
      int highFirst = highBase;
      int highLast = highFirst + (iiH - 1) * yw;
      int highPos = highFirst + el * yw;
      int highStep = backStep;
      int highParity = evenH;
      int highFirstState = highFirstFlag;
      int highLastState = highLastFlag;
      int lowFirst = lowBase;
      int lowLast = lowFirst + (iiL - 1) * yw;
      int lowPos = lowFirst + elp * yw;
      int lowStep = backStep;
      int lowParity = evenL;
      int lowFirstState = lowFirstFlag;
      int lowLastState = lowLastFlag;
      float lowWeight = startWeight;
      // After the first pass, which emits evenH+1 high and evenL+1 low outputs, each pass emits
      // two of each; the tail then brings the total to c2.
      for (int n = 0; n < iiL; n++) {
        for (int k = highParity; k >= 0; k--) {
          int firstState = highFirstState;
          int lastState = highLastState;
          int p = highPos;
          int delta = highStep;
          float sum = src[p] * hH[k];
          // The tap walk runs backward from highPos. At the first sample it either repeats it once
          // (flag set) or turns forward; at the last sample it either repeats it once or turns
          // back, extending the half symmetrically.
          for (int tap = k + 2; tap < wH; tap += 2) {
            if (p == highFirst) {
              if (firstState != 0) {
                delta = 0;
                firstState = 0;
              } else {
                delta = step;
              }
            }
            if (p == highLast) {
              if (lastState != 0) {
                delta = 0;
                lastState = 0;
              } else {
                delta = backStep;
                p += delta;
              }
            } else {
              p += delta;
            }
            sum += src[p] * hH[tap];
          }
          dst[outPos] = sum;
          outPos += yw;
        }
        // The start position advances one sample per output pair and reflects off the first sample
        // the same way the tap walk does.
        if (highPos == highFirst) {
          if (highFirstState != 0) {
            highStep = 0;
            highFirstState = 0;
          } else {
            highStep = step;
            highPos += highStep;
          }
        } else {
          highPos += highStep;
        }
        highParity = 1;
        for (int k = lowParity; k >= 0; k--) {
          int firstState = lowFirstState;
          int lastState = lowLastState;
          int p = lowPos;
          int delta = lowStep;
          weightCount = startCount;
          float weight = lowWeight;
          float sum = dst[accPos];
          for (int tap = k; tap < wL; tap += 2) {
            if (p == lowFirst) {
              if (firstState != 0) {
                delta = 0;
                firstState = 0;
              } else {
                delta = step;
                weight = 1.0F;
              }
            }
            if (p == lowLast) {
              if (lastState != 0) {
                delta = 0;
                lastState = 0;
                // Even taps on an odd line: the last sample is taken with weight 1 and then 0
                // while lastState stays set, and only then does the walk turn back with weight -1.
                if (evenTaps != 0 && oddLength != 0) {
                  lastState = 1;
                  weightCount--;
                  weight = weightCount;
                  if (weightCount == 0) {
                    lastState = 0;
                  }
                }
              } else {
                delta = backStep;
                if (evenTaps != 0) {
                  weight = -1.0F;
                }
              }
            }
            float value = src[p];
            if (value != 0.0F) {
              sum += value * hL[tap] * weight;
            }
            p += delta;
          }
          dst[accPos] = sum;
          accPos += yw;
        }
        if (lowPos == lowFirst) {
          if (lowFirstState != 0) {
            lowStep = 0;
            lowFirstState = 0;
          } else {
            lowStep = step;
            lowWeight = 1.0F;
            lowPos += lowStep;
          }
        } else {
          lowPos += lowStep;
        }
        lowParity = 1;
      }

      // remaining outputs at the end of the line
      int highEnd;
      // Outputs still owed: with c2 7 and wH 7, evenH is 1, so the first pass gave 2 high outputs,
      // the next two passes gave 4, and one more here makes 7. A highEnd of 2 means none are owed.
      if (oddLength != 0) {
        if (evenH != 0) {
          highEnd = 1;
        } else {
          highEnd = 0;
        }
      } else if (evenH != 0) {
        highEnd = 2;
      } else {
        highEnd = 1;
      }
      for (int k = 1; k >= highEnd; k--) {
        int firstState = highFirstState;
        int lastState = highLastState;
        int p = highPos;
        int delta = highStep;
        float sum = src[p] * hH[k];
        for (int tap = k + 2; tap < wH; tap += 2) {
          if (p == highFirst) {
            if (firstState != 0) {
              delta = 0;
              firstState = 0;
            } else {
              delta = step;
            }
          }
          if (p == highLast) {
            if (lastState != 0) {
              delta = 0;
              lastState = 0;
            } else {
              delta = backStep;
              p += delta;
            }
          } else {
            p += delta;
          }
          float value = src[p];
          if (value != 0.0F) {
            sum += value * hH[tap];
          }
        }
        dst[outPos] = sum;
        outPos += yw;
      }

      int lowEnd;
      if (oddLength != 0) {
        if (evenL != 0) {
          lowEnd = 1;
        } else {
          lowEnd = 0;
        }
        // Two-tap low filters on odd lines restart the tail one sample back, with the countdown at
        // 1.
        if (wL == 2) {
          lowPos -= lowStep;
          weightCount = 1;
        }
      } else if (evenL != 0) {
        lowEnd = 2;
      } else {
        lowEnd = 1;
      }
      for (int k = 1; k >= lowEnd; k--) {
        int firstState = lowFirstState;
        int lastState = lowLastState;
        int p = lowPos;
        int delta = lowStep;
        float weight = lowWeight;
        if (wL != 2) {
          weightCount = startCount;
        }
        float sum = dst[accPos];
        for (int tap = k; tap < wL; tap += 2) {
          if (p == lowFirst) {
            if (firstState != 0) {
              delta = 0;
              firstState = 0;
            } else {
              delta = step;
              weight = 1.0F;
            }
          }
          if (p == lowLast) {
            if (lastState != 0) {
              delta = 0;
              lastState = 0;
              if (evenTaps != 0 && oddLength != 0) {
                lastState = 1;
                weightCount--;
                weight = weightCount;
                if (weightCount == 0) {
                  lastState = 0;
                }
              }
            } else {
              delta = backStep;
              if (evenTaps != 0) {
                weight = -1.0F;
              }
            }
          }
          sum += src[p] * hL[tap] * weight;
          p += delta;
        }
        dst[accPos] = sum;
        accPos += yw;
      }
    }

    // Restores the low filter negated above, since hL is the transform table's own array.
    if (oddHigh == 0) {
      for (int k = 0; k < wL; k++) {
        hL[k] = -hL[k];
      }
    }
  }
}
