// Stand-in for the app's backend: one module of the replacement server.
package com.bralanex.topaapp.stubs;

public interface Api {
    boolean handle(Call call) throws Exception;
}
