package com.sydador.biometrics.wsqparse;

/**
 * Common WSQ encoder/decoder methods.
 */
interface WsqCommon {

  /**
   * Set the number of logical processors available for processing.
   *
   * @param numLogicalProcessors int number of logical processors.
   */
  void setNumLogicalProcessors(int numLogicalProcessors);

  /**
   * Set the minimum number of encoded pixels that must be passed to each thread
   *
   * @param minPixelsPerThread int minimum pixels encoded by each thread.
   */
  void setMinPixelsPerThread(int minPixelsPerThread);

}
