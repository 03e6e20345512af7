/*
 * Stand-in for the mercury server's storage: hotspot users and tariffs kept in memory, with the
 * checks that give the status codes its callers read (11 user does not exist, 12 user exists).
 */
package org.cyberix.mercury.stub;

import grpc.Attribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.cyberix.mercury.enums.StatusCode;
import org.cyberix.mercury.enums.UserAttributeType;
import org.cyberix.mercury.exception.CyberixException;
import org.cyberix.mercury.object.Tariff;
import org.cyberix.mercury.object.User;
import org.cyberix.mercury.object.UserId;
import org.cyberix.mercury.object.attr.AttributeFactory;
import org.cyberix.mercury.object.attr.TariffAttribute;

/**
 * Users are keyed by name and domain and tariffs by code in concurrent maps. Each method that
 * changes a user is synchronized on the store, so its lookup and change run as one step; lookups,
 * findLogins and putTariff are not synchronized. Failures are thrown as CyberixException carrying
 * a mercury status code, which the service stubs put into their reply instead of failing the call.
 */
public class MercuryStore {

    private final Map<UserId, User> users = new ConcurrentHashMap<>();
    private final Map<String, Tariff> tariffs = new ConcurrentHashMap<>();
    private final AttributeFactory attributeFactory;

    public MercuryStore(AttributeFactory attributeFactory) {
        this.attributeFactory = attributeFactory;
    }

    public AttributeFactory getAttributeFactory() {
        return attributeFactory;
    }

    public void putTariff(Tariff tariff) {
        tariffs.put(tariff.getCode(), tariff);
    }

    public synchronized void createUser(String userName, String domain, String tariffCode, List<Attribute> attrs) {
        var user = new User(userName, domain, tariffCode, attributeFactory.getAttributeList(attrs));
        if (users.putIfAbsent(user.getUserId(), user) != null) {
            throw CyberixException.withCode(StatusCode.USER_EXISTS, userName, domain);
        }
    }

    public User findUser(String userName, String domain) {
        var user = users.get(new UserId(userName, domain));
        if (user == null) {
            throw CyberixException.withCode(StatusCode.USER_NOT_EXISTS, userName, domain);
        }
        return user;
    }

    public synchronized void deleteUser(String userName, String domain) {
        users.remove(findUser(userName, domain).getUserId());
    }

    /**
     * Each given attribute replaces the user's attributes of the same name.
     */
    public synchronized User editUser(String userName, String domain, List<Attribute> attrs) {
        var user = findUser(userName, domain);
        var newAttrs = attributeFactory.getAttributeList(attrs);
        newAttrs.forEach(attr -> user.removeAttribute(attr.getType(), attr.getName()));
        newAttrs.forEach(user::addAttribute);
        return user;
    }

    public synchronized void removeAttributes(String userName, String domain, List<String> names) {
        var user = findUser(userName, domain);
        for (var name : names) {
            for (var type : UserAttributeType.values()) {
                user.removeAttribute(type, name);
            }
        }
    }

    public synchronized void renameUser(String userName, String domain, String newUserName) {
        var user = findUser(userName, domain);
        var renamed = new User(newUserName, domain, user.getTariffCode(), new ArrayList<>(user.getAllAttributes()));
        renamed.setVerificationWay(user.getVerificationWay());
        renamed.setDeactivated(user.isDeactivated());
        if (users.putIfAbsent(renamed.getUserId(), renamed) != null) {
            throw CyberixException.withCode(StatusCode.USER_EXISTS, newUserName, domain);
        }
        users.remove(user.getUserId());
    }

    public List<String> findLogins(String domain, String attrName, String attrValue) {
        return users.values().stream()
                .filter(user -> user.getDomain().equals(domain))
                .filter(user -> user.getAllAttributes().stream()
                        .anyMatch(attr -> attr.getName().equals(attrName) && attr.getValue().equals(attrValue)))
                .map(User::getUserName)
                .sorted()
                .collect(Collectors.toList());
    }

    public Tariff findTariff(String code) {
        var tariff = tariffs.get(code);
        if (tariff == null) {
            throw CyberixException.withCode(StatusCode.FAILED, "tariff " + code + " does not exist");
        }
        return tariff;
    }

    public synchronized void setTariff(String userName, String domain, String tariffCode) {
        var user = findUser(userName, domain);
        findTariff(tariffCode);
        user.setTariffCode(tariffCode);
    }

    /**
     * Replaces the user's reply attributes with those of the given scenario of the user's tariff.
     */
    public synchronized void updateScenarioIndex(String userName, String domain, int index) {
        var user = findUser(userName, domain);
        var stored = findTariff(user.getTariffCode());
        // getScenarioAttributes renames the tariff's own attributes, so it works on a fresh copy,
        // as a tariff read from storage for each request would be.
        var tariff = new Tariff(stored.getName(), stored.getDomain(), stored.getCode());
        tariff.setAttributes(stored.getAttributes().values().stream().flatMap(List::stream)
                .map(a -> new TariffAttribute(a.getName(), a.getOper(), a.getValue(), a.getType()))
                .collect(Collectors.toList()));
        var scenarioAttrs = tariff.getScenarioAttributes(index);
        if (scenarioAttrs.isEmpty()) {
            throw CyberixException.withCode(StatusCode.FAILED,
                    "tariff " + stored.getCode() + " has no scenario " + index);
        }
        scenarioAttrs.forEach(attr -> user.removeAttribute(UserAttributeType.REPLY, attr.getName()));
        user.addAttributesFromTariff(scenarioAttrs);
    }

    /**
     * Users are touched by the real server; here only their existence is checked.
     */
    public void updateUserActivity(String userName, String domain) {
        findUser(userName, domain);
    }
}
