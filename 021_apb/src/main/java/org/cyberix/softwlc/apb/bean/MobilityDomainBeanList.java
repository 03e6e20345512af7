/*
 * Keeps a set of MobilityDomainBean patterns and answers whether a given bean matches any of them;
 * an empty set matches every bean. Hazelcast serialization writes the element count and then each
 * element, and readData rebuilds the set from that count.
 */
package org.cyberix.softwlc.apb.bean;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class MobilityDomainBeanList implements Serializable, DataSerializable {
    /**
     * Being a HashSet, beans that are equal under MobilityDomainBean.equals are kept once, whether
     * they come from add, the constructor or readData.
     */
    private Set<MobilityDomainBean> domainBeans = new HashSet<>();

    public MobilityDomainBeanList() {}

    public MobilityDomainBeanList(MobilityDomainBean... domainBeans) {
        this.domainBeans.addAll(Arrays.asList(domainBeans));
    }

    public void add(MobilityDomainBean domainBean) {
        this.domainBeans.add(domainBean);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MobilityDomainBeanList that = (MobilityDomainBeanList) o;
        return new EqualsBuilder()
                .append(this.domainBeans, that.domainBeans)
                .isEquals();
    }

    // Проверка этого набора параметров Bean'ов параметров на попадание с тем значением, что задано в предикате
    public boolean involves(MobilityDomainBean domainBean) {
        if (this.domainBeans.isEmpty())         //если список Domain Bean'ов по каким-либо причинам пуст
            return true;
        else
            return domainBeans.stream().anyMatch(domainBean::involves);
    }

    @Override
    public int hashCode() {
        return domainBeans.hashCode();
    }

    @Override
    public String toString() {
        return domainBeans.toString();
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // The count goes first so that readData knows how many objects follow.
        out.writeInt(domainBeans.size());
        for (MobilityDomainBean mobilityDomainBean : this.domainBeans) {
                out.writeObject(mobilityDomainBean);
        }
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        int size = in.readInt();

        // A new set replaces the old one, so elements held before reading are dropped, not merged.
        this.domainBeans = new HashSet<>();
        for (int i = 0; i < size; i++) {
            MobilityDomainBean mobilityDomain = in.readObject(MobilityDomainBean.class);
            this.domainBeans.add(mobilityDomain);
        }
    }
}
