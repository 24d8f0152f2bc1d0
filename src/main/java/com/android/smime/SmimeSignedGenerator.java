/*
 * Collects certificate stores and signer-info generators, then builds a Bouncy Castle streaming
 * CMS signed-data generator from them. Callers add stores and generators first. Each getGenerator
 * call creates a fresh generator holding everything added so far, since the lists are never
 * cleared.
 */
package com.android.smime;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.Store;

public class SmimeSignedGenerator {
    private final List<SignerInfoGenerator> signerInfoGens = new ArrayList();
    private final List<SignerInformation> oldSigners = new ArrayList();
    private final List<Store> certStores = new ArrayList();

    /**
     * Adds the certificate stores before the signer generators, then the collected earlier signers
     * as one SignerInformationStore, which is empty while oldSigners is empty.
     */
    protected CMSSignedDataStreamGenerator getGenerator() throws CMSException {
        CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();
        for (Store creates : this.certStores) {
            gen.addCertificates(creates);
        }
        for (SignerInfoGenerator first : this.signerInfoGens) {
            gen.addSignerInfoGenerator(first);
        }
        gen.addSigners(new SignerInformationStore(this.oldSigners));
        return gen;
    }

    public void addSignerInfo2Generator(SignerInfoGenerator signerInfo) {
        this.signerInfoGens.add(signerInfo);
    }

    public void addCertificates2Generator(Store creates) {
        this.certStores.add(creates);
    }
}
