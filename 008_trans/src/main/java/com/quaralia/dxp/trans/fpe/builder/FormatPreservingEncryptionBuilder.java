/*
 * Offers a staged builder. A single Steps object implements every stage interface, and each call
 * returns that object typed as the next stage. The compiler therefore forces the order domain,
 * round function, length range, build. ff1Implementation starts the chain with an FF1 cipher from
 * the served library.
 */
package com.quaralia.dxp.trans.fpe.builder;

import com.idealista.fpe.component.functions.prf.DefaultPseudoRandomFunction;
import com.idealista.fpe.config.Defaults;
import com.quaralia.dxp.trans.fpe.FormatPreservingEncryption;
import com.quaralia.dxp.trans.fpe.algorithm.Cipher;
import com.quaralia.dxp.trans.fpe.builder.steps.Builder;
import com.quaralia.dxp.trans.fpe.builder.steps.WithDomain;
import com.quaralia.dxp.trans.fpe.builder.steps.WithLengthRange;
import com.quaralia.dxp.trans.fpe.builder.steps.WithPseudoRandomFunction;
import com.quaralia.dxp.trans.fpe.component.functions.prf.PseudoRandomFunction;
import com.quaralia.dxp.trans.fpe.config.DefaultDomain;
import com.quaralia.dxp.trans.fpe.config.Domain;
import com.quaralia.dxp.trans.fpe.config.LengthRange;

/**
 * Builds a FormatPreservingEncryption step by step: domain, pseudo-random function, length range.
 */
public class FormatPreservingEncryptionBuilder {

    /**
     * Each call starts a new Steps with its own Ff1Cipher, so separate builders never share state.
     */
    public static WithDomain ff1Implementation() {
        return new Steps(new Ff1Cipher());
    }

    /**
     * NIST SP 800-38G FF1, run by the served library.
     */
    private static class Ff1Cipher implements Cipher {
        private final com.idealista.fpe.algorithm.ff1.Cipher ff1 = new com.idealista.fpe.algorithm.ff1.Cipher();

        public int[] encrypt(int[] text, Integer radix, byte[] tweak, PseudoRandomFunction roundFunction) {
            // The local round function is adapted to the library's type with a method reference;
            // decrypt does the same.
            return ff1.encrypt(text, radix, tweak, roundFunction::apply);
        }

        public int[] decrypt(int[] text, Integer radix, byte[] tweak, PseudoRandomFunction roundFunction) {
            return ff1.decrypt(text, radix, tweak, roundFunction::apply);
        }
    }

    private static class Steps implements WithDomain, WithPseudoRandomFunction, WithLengthRange, Builder {
        private final Cipher cipher;
        private Domain domain;
        private PseudoRandomFunction pseudoRandomFunction;
        private LengthRange lengthRange;

        Steps(Cipher cipher) {
            this.cipher = cipher;
        }

        public WithPseudoRandomFunction withDomain(Domain domain) {
            this.domain = domain;
            return this;
        }

        /**
         * Same as withDomain with a new DefaultDomain, so each builder gets its own domain object.
         */
        public WithPseudoRandomFunction withDefaultDomain() {
            return withDomain(new DefaultDomain());
        }

        public WithLengthRange withPseudoRandomFunction(PseudoRandomFunction pseudoRandomFunction) {
            this.pseudoRandomFunction = pseudoRandomFunction;
            return this;
        }

        public WithLengthRange withDefaultPseudoRandomFunction(byte[] key) {
            // The key goes to the library's default round function, which is built once here and
            // reused for every text the result encrypts.
            return withPseudoRandomFunction(new DefaultPseudoRandomFunction(key)::apply);
        }

        public Builder withLengthRange(LengthRange lengthRange) {
            this.lengthRange = lengthRange;
            return this;
        }

        public Builder withDefaultLengthRange() {
            // Copies the library's default bounds into the local LengthRange type that the wrapper
            // expects.
            return withLengthRange(new LengthRange(Defaults.LENGTH_RANGE.min(), Defaults.LENGTH_RANGE.max()));
        }

        /**
         * Uses whatever was set so far; a second build on the same Steps gives another instance
         * that shares the cipher, domain and round function.
         */
        public FormatPreservingEncryption build() {
            return new FormatPreservingEncryption(cipher, domain, pseudoRandomFunction, lengthRange);
        }
    }
}
