/*
 * Holds a decoded WsqHeader together with the WSQ comment strings; the package-private constructor
 * stores both references as given.
 */
package com.sydador.biometrics.wsqparse;

import java.util.List;

public class WsqMetadata {

  private final WsqHeader header;
  private final List<String> comments;

  WsqMetadata(WsqHeader header, List<String> comments) {
    this.header = header;
    this.comments = comments;
  }

  public WsqHeader getHeader() {
    return this.header;
  }

  public List<String> getComments() {
    return this.comments;
  }
}
