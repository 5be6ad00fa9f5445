package com.tj.skyrim.steam;

/** Tokens and account name returned by a login. */
public final class AuthResult {
  private final String refreshToken;
  private final String accessToken;
  private final String accountName;

  /**
   * Package-private, so only the steam package creates results. Fields never change once set.
   */
  AuthResult(String refreshToken, String accessToken, String accountName) {
    this.refreshToken = refreshToken;
    this.accessToken = accessToken;
    this.accountName = accountName;
  }

  public String refreshToken() {
    return refreshToken;
  }

  public String accessToken() {
    return accessToken;
  }

  /** The account the tokens belong to. */
  public String accountName() {
    return accountName;
  }
}
