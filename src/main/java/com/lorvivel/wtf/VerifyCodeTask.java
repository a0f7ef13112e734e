package com.lorvivel.wtf;

/**
 * Sends the texted code with its verification token to the SDK's server, which answers with the
 * signed-in user's id and tokens (an AuthenticateResponse).
 */
public final class VerifyCodeTask {

    private final RequestConfig config;
    private final VerificationCodeData code;
    private final String verificationToken;

    public VerifyCodeTask(RequestConfig config, VerificationCodeData code, String verificationToken) {
        this.config = config;
        this.code = code;
        this.verificationToken = verificationToken;
    }

    public void execute() {
        ServerCall.send(config, "VerifyCodeTask", "/api/v1/authenticate/verify", AuthenticateResponse::new,
                "verification_token", verificationToken, "code", code.code);
    }
}
