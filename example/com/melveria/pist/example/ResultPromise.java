/*
 * Records how a React Native promise was settled so the example can print it: resolve stores the
 * value, and every reject overload funnels into reject(code, message), keeping at most a
 * throwable's message and dropping user info.
 */
package com.melveria.pist.example;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/**
 * The promise JavaScript would hold: it keeps what it received. React Native's own needs its
 * native library to reject.
 */
public class ResultPromise implements Promise {
    public Object value;
    public String code;
    public String message;

    /**
     * True once resolve got a non-null value or a reject set a non-null code.
     */
    public boolean settled() {
        return value != null || code != null;
    }

    @Override
    public String toString() {
        // A rejection with a code is reported first, even when a value was also received.
        return code != null ? "rejected " + code + ": " + message : value != null ? "resolved " + value : "not settled";
    }

    @Override
    public void resolve(Object value) {
        this.value = value;
    }

    @Override
    public void reject(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public void reject(String code, Throwable throwable) {
        // Only the throwable's message is kept, not its type or stack trace.
        reject(code, throwable.getMessage());
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        reject(code, message);
    }

    @Override
    public void reject(Throwable throwable) {
        // Rejections without a code leave code null.
        reject(null, throwable.getMessage());
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
        reject(throwable);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
        reject(code, (String) null);
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
        reject(code, throwable);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        reject(code, message);
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        reject(code, message);
    }

    @Override
    public void reject(String message) {
        reject(null, message);
    }
}
