/*
 * Registers a set of XML-bound response classes with JAXB and gives a no-argument way to build
 * each of them. JAXB reads a class marked as a registry when it builds a context for this package,
 * and it treats the return type of each create method as a class to bind. Every method here only
 * calls the no-argument constructor of its return type and hands back a new instance, with no
 * fields filled in. The factory holds no state, so calls can come in any order and one factory
 * instance can be reused.
 */
package org.cyberix.radius.nbi.object.response.xsd;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The registry marker makes JAXB read the class's methods as factory declarations instead of
 * binding the class as an ordinary XML type. No method carries an element declaration, so the
 * factory declares no global element wrappers and only adds types to the context.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * JAXB needs a public no-argument constructor to create the registry itself. There are no
     * fields, so every instance behaves the same and one can be shared freely.
     */
    public ObjectFactory() {
    }

    /**
     * Each create method returns an object whose fields hold only the defaults its own class
     * gives. Callers must fill it before marshalling it.
     */
    public NbiParameterArray createNbiParameterArray() {
        return new NbiParameterArray();
    }

    /**
     * Nothing is cached. Two calls never return the same reference, so changing one result never
     * affects another.
     */
    public NbiResponse createNbiResponse() {
        return new NbiResponse();
    }

    /**
     * Removing a create method can drop its return type from a context built from this registry if
     * no other bound class refers to that type. Add a method here whenever a new response class is
     * added to the package.
     */
    public NbiCodeMessageResponse createNbiCodeMessageResponse() {
        return new NbiCodeMessageResponse();
    }

    public NbiCodeClientInfo createNbiCodeClientInfo() {
        return new NbiCodeClientInfo();
    }

    public NbiCodeClientStatistics createNbiCodeClientStatistics() {
        return new NbiCodeClientStatistics();
    }

    public NbiCodeEntryDescrResponse createNbiCodeEntryDescrResponse() {
        return new NbiCodeEntryDescrResponse();
    }

    /**
     * The order of methods in this class has no effect on binding. JAXB reads all of them when the
     * context is built, so new methods can go anywhere.
     */
    public NbiAttr createNbiAttr() {
        return new NbiAttr();
    }

    public NbiCodeRadiusUserItemSingleResponse createNbiCodeRadiusUserItemSingleResponse() {
        return new NbiCodeRadiusUserItemSingleResponse();
    }

    public NbiNameDomainArray createNbiNameDomainArray() {
        return new NbiNameDomainArray();
    }

    public NbiCodeRadiusUserItemResponse createNbiCodeRadiusUserItemResponse() {
        return new NbiCodeRadiusUserItemResponse();
    }

    public NbiCodePortalListResponse createNbiCodePortalListResponse() {
        return new NbiCodePortalListResponse();
    }

    public NbiCodeNasResponse createNbiCodeNasResponse() {
        return new NbiCodeNasResponse();
    }

    public NbiCodeResponse createNbiCodeResponse() {
        return new NbiCodeResponse();
    }

    public NbiCodeRadiusTimeStatisticResponce createNbiCodeRadiusTimeStatisticResponce() {
        return new NbiCodeRadiusTimeStatisticResponce();
    }

    public NbiNameDomain createNbiNameDomain() {
        return new NbiNameDomain();
    }

    public NbiCodeApDomainStatisticsResponse createNbiCodeApDomainStatisticsResponse() {
        return new NbiCodeApDomainStatisticsResponse();
    }

    public NbiCodeNasStatisticsResponse createNbiCodeNasStatisticsResponse() {
        return new NbiCodeNasStatisticsResponse();
    }

    public NbiCodeAcctResponse createNbiCodeAcctResponse() {
        return new NbiCodeAcctResponse();
    }

    public NbiPCRFScriptArrayResponse createNbiPCRFScriptArrayResponse() {
        return new NbiPCRFScriptArrayResponse();
    }

    public NbiPCRFScriptArrayHashResponse createNbiPCRFScriptArrayHashResponse() {
        return new NbiPCRFScriptArrayHashResponse();
    }

    /**
     * Nothing here catches exceptions. A failure in the return type's constructor propagates
     * straight to whoever called the factory.
     */
    public NbiCodeBigIntegerResponse createNbiCodeBigIntegerResponse() {
        return new NbiCodeBigIntegerResponse();
    }

    public NbiApSummary createNbiApSummary() {
        return new NbiApSummary();
    }

    public NbiGuestStatistics createNbiGuestStatistics() {
        return new NbiGuestStatistics();
    }

    public NbiCodeParameterListResponse createNbiCodeParameterListResponse() {
        return new NbiCodeParameterListResponse();
    }

    public NbiCodeNameDomainResponse createNbiCodeNameDomainResponse() {
        return new NbiCodeNameDomainResponse();
    }

    public NbiParameter createNbiParameter() {
        return new NbiParameter();
    }

    public NbiCodeRadiusUserWithMacsResponse createNbiCodeRadiusUserWithMacsResponse() {
        return new NbiCodeRadiusUserWithMacsResponse();
    }

    public NbiCodeRadiusUserMacExpiresInfo createNbiCodeRadiusUserMacExpiresInfo() {
        return new NbiCodeRadiusUserMacExpiresInfo();
    }

    public NbiDomainFlatResponse createNbiDomainFlatResponse() {
        return new NbiDomainFlatResponse();
    }

    public NbiInitializationApListResponse createNbiInitializationApListResponse() {
        return new NbiInitializationApListResponse();
    }

    public NbiCodeServerInfoResponse createNbiCodeServerInfoResponse() {
        return new NbiCodeServerInfoResponse();
    }

    public NbiDisconnectSessionResponse createNbiDisconnectSessionResponse() {
        return new NbiDisconnectSessionResponse();
    }

    public NbiRadiusUserItemResponse createNbiRadiusUserItemResponse() {
        return new NbiRadiusUserItemResponse();
    }

    public NbiCodeRadiusUserGItemResponse createNbiCodeRadiusUserGItemResponse() {
        return new NbiCodeRadiusUserGItemResponse();
    }

    /**
     * The method name follows the same pattern as every other method here: create followed by the
     * exact simple class name. A class rename should be matched by renaming its method.
     */
    public AsyncProcessResponse createAsyncProcessResponse() {
        return new AsyncProcessResponse();
    }

    public NbiIntegerArrayResponse createNbiIntegerArrayResponse() {
        return new NbiIntegerArrayResponse();
    }

    public NbiCodeLightRadiusUserResponse createNbiCodeLightRadiusUserResponse() {
        return new NbiCodeLightRadiusUserResponse();
    }

    public NbiTariffAttrListResponse createNbiTariffAttrListResponse() {
        return new NbiTariffAttrListResponse();
    }

    public NbiCodeTariffResponse createNbiCodeTariffResponse() {
        return new NbiCodeTariffResponse();
    }

    /**
     * Like its neighbours, this method only creates an empty object. Any hash or mapping content
     * has to be set by the caller afterwards.
     */
    public NbiCodeTariffHashReponse createNbiCodeTariffHashReponse() {
        return new NbiCodeTariffHashReponse();
    }

    public NbiCodeTariffIncludeBrasResponse createNbiCodeTariffIncludeBrasResponse() {
        return new NbiCodeTariffIncludeBrasResponse();
    }

    public NbiCodeTariffWithPortalsResponse createNbiCodeTariffWithPortalsResponse() {
        return new NbiCodeTariffWithPortalsResponse();
    }

    public NbiCodeTariffExtendedResponse createNbiCodeTariffExtendedResponse() {
        return new NbiCodeTariffExtendedResponse();
    }

    public NbiCodeSingleTariffResponse createNbiCodeSingleTariffResponse() {
        return new NbiCodeSingleTariffResponse();
    }

    public NbiCodeSingleTariffWithBrasResponse createNbiCodeSingleTariffWithBrasResponse() {
        return new NbiCodeSingleTariffWithBrasResponse();
    }

    public NbiCodeTariffWithBrasHashResponse createNbiCodeTariffWithBrasHashResponse() {
        return new NbiCodeTariffWithBrasHashResponse();
    }

    public NbiCodeAcctSummaryResponse createNbiCodeAcctSummaryResponse() {
        return new NbiCodeAcctSummaryResponse();
    }

    public NbiCodeNameResponse createNbiCodeNameResponse() {
        return new NbiCodeNameResponse();
    }

    public NbiCodeSsidResponse createNbiCodeSsidResponse() {
        return new NbiCodeSsidResponse();
    }

    public NbiSsidArrayResponse createNbiSsidArrayResponse() {
        return new NbiSsidArrayResponse();
    }

    public NbiNameDomainTotalResponse createNbiNameDomainTotalResponse() {
        return new NbiNameDomainTotalResponse();
    }

    public NbiCodeAsyncTasksResponse createNbiCodeAsyncTasksResponse() {
        return new NbiCodeAsyncTasksResponse();
    }

    public NbiTaskIdListResponse createNbiTaskIdListResponse() {
        return new NbiTaskIdListResponse();
    }

    public NbiCodeProfileResponse createNbiCodeProfileResponse() {
        return new NbiCodeProfileResponse();
    }

    public NbiCodeProfileLinkResponse createNbiCodeProfileLinkResponse() {
        return new NbiCodeProfileLinkResponse();
    }

    public NbiCodeNameDescrResponse createNbiCodeNameDescrResponse() {
        return new NbiCodeNameDescrResponse();
    }

    public NbiDomainUsage createNbiDomainUsage() {
        return new NbiDomainUsage();
    }

    public NbiEntryDescr createNbiEntryDescr() {
        return new NbiEntryDescr();
    }

    /**
     * Only the constructor runs here. Any defaults or checks the object gets come from the class
     * itself, not from the factory.
     */
    public PortalTariffDto createPortalTariffDto() {
        return new PortalTariffDto();
    }

    public NbiCodeAttrResponse createNbiCodeAttrResponse() {
        return new NbiCodeAttrResponse();
    }

    /**
     * The result is never null, because a completed new expression always yields a reference.
     */
    public NbiMessage createNbiMessage() {
        return new NbiMessage();
    }

    public NbiClientInfo createNbiClientInfo() {
        return new NbiClientInfo();
    }

    public NbiClientStatistics createNbiClientStatistics() {
        return new NbiClientStatistics();
    }

    public NbiRadiusStatisticArray createNbiRadiusStatisticArray() {
        return new NbiRadiusStatisticArray();
    }

    public NbiRadiusStatisticItemArray createNbiRadiusStatisticItemArray() {
        return new NbiRadiusStatisticItemArray();
    }

    public NbiRadiusItemGraphArray createNbiRadiusItemGraphArray() {
        return new NbiRadiusItemGraphArray();
    }

    public NbiRadiusItemGraphSingle createNbiRadiusItemGraphSingle() {
        return new NbiRadiusItemGraphSingle();
    }

    public NbiEntryDescrArray createNbiEntryDescrArray() {
        return new NbiEntryDescrArray();
    }

    /**
     * The method takes no arguments, so initial values can't be passed in. A caller that needs a
     * filled item must set its fields after creation, through whatever the class itself offers.
     */
    public NbiRadiusUserItem createNbiRadiusUserItem() {
        return new NbiRadiusUserItem();
    }

    public NbiRadiusUserItemSingle createNbiRadiusUserItemSingle() {
        return new NbiRadiusUserItemSingle();
    }

    public NbiAttrArray createNbiAttrArray() {
        return new NbiAttrArray();
    }

    /**
     * Array types get their own create methods, separate from their element types. Creating the
     * container does not create any elements, so callers add items themselves before returning it.
     */
    public NbiRadiusUserItemArray createNbiRadiusUserItemArray() {
        return new NbiRadiusUserItemArray();
    }

    public NbiNameArray createNbiNameArray() {
        return new NbiNameArray();
    }

    public NbiNasArray createNbiNasArray() {
        return new NbiNasArray();
    }

    public NbiNas createNbiNas() {
        return new NbiNas();
    }

    public NbiApDomainStatisticsArray createNbiApDomainStatisticsArray() {
        return new NbiApDomainStatisticsArray();
    }

    public NbiApDomainStatistics createNbiApDomainStatistics() {
        return new NbiApDomainStatistics();
    }

    public NbiNasStatisticsArray createNbiNasStatisticsArray() {
        return new NbiNasStatisticsArray();
    }

    public NbiNasStatistics createNbiNasStatistics() {
        return new NbiNasStatistics();
    }

    public NbiAcctArray createNbiAcctArray() {
        return new NbiAcctArray();
    }

    public NbiAcct createNbiAcct() {
        return new NbiAcct();
    }

    /**
     * Each call builds an independent empty container. Two responses made from separate calls
     * never share contents.
     */
    public NbiPCRFScriptArray createNbiPCRFScriptArray() {
        return new NbiPCRFScriptArray();
    }

    public NbiPCRFScript createNbiPCRFScript() {
        return new NbiPCRFScript();
    }

    public NbiRadiusUserWithMacs createNbiRadiusUserWithMacs() {
        return new NbiRadiusUserWithMacs();
    }

    public NbiMacExpiresInfo createNbiMacExpiresInfo() {
        return new NbiMacExpiresInfo();
    }

    public NbiRadiusUserMacExpiresInfoArray createNbiRadiusUserMacExpiresInfoArray() {
        return new NbiRadiusUserMacExpiresInfoArray();
    }

    /**
     * This method is distinct from createNbiCodeRadiusUserMacExpiresInfo above. The two names
     * differ only by Code and build different classes, so pick the exact type the caller needs.
     */
    public NbiRadiusUserMacExpiresInfo createNbiRadiusUserMacExpiresInfo() {
        return new NbiRadiusUserMacExpiresInfo();
    }

    public NbiDomainFlatArray createNbiDomainFlatArray() {
        return new NbiDomainFlatArray();
    }

    public NbiDomainFlat createNbiDomainFlat() {
        return new NbiDomainFlat();
    }

    public NbiInitializationApArray createNbiInitializationApArray() {
        return new NbiInitializationApArray();
    }

    public NbiInitializationAp createNbiInitializationAp() {
        return new NbiInitializationAp();
    }

    public NbiDomain createNbiDomain() {
        return new NbiDomain();
    }

    public NbiServerInfo createNbiServerInfo() {
        return new NbiServerInfo();
    }

    public NbiRadiusUserGItemArray createNbiRadiusUserGItemArray() {
        return new NbiRadiusUserGItemArray();
    }

    public NbiRadiusUserGItem createNbiRadiusUserGItem() {
        return new NbiRadiusUserGItem();
    }

    public NbiLightRadiusUserArray createNbiLightRadiusUserArray() {
        return new NbiLightRadiusUserArray();
    }

    public NbiTariffAttrArray createNbiTariffAttrArray() {
        return new NbiTariffAttrArray();
    }

    /**
     * Like every other method here, this call does no I/O or lookups, so it is cheap to call per
     * request.
     */
    public NbiTariffArray createNbiTariffArray() {
        return new NbiTariffArray();
    }

    public NbiTariff createNbiTariff() {
        return new NbiTariff();
    }

    public NbiSingleTariff createNbiSingleTariff() {
        return new NbiSingleTariff();
    }

    public NbiTariffIncludeBrasArray createNbiTariffIncludeBrasArray() {
        return new NbiTariffIncludeBrasArray();
    }

    public NbiSingleTariffWithBrasAttrs createNbiSingleTariffWithBrasAttrs() {
        return new NbiSingleTariffWithBrasAttrs();
    }

    public NbiTariffArrayWithPortals createNbiTariffArrayWithPortals() {
        return new NbiTariffArrayWithPortals();
    }

    public NbiSingleTariffWithPortals createNbiSingleTariffWithPortals() {
        return new NbiSingleTariffWithPortals();
    }

    public NbiTariffArrayExtended createNbiTariffArrayExtended() {
        return new NbiTariffArrayExtended();
    }

    public NbiSingleTariffExtended createNbiSingleTariffExtended() {
        return new NbiSingleTariffExtended();
    }

    /**
     * A summary object built here starts empty like all the others. Any totals must be computed
     * and set by the caller, since the factory derives nothing.
     */
    public NbiAcctArraySummary createNbiAcctArraySummary() {
        return new NbiAcctArraySummary();
    }

    public NbiSsid createNbiSsid() {
        return new NbiSsid();
    }

    public NbiSsidArray createNbiSsidArray() {
        return new NbiSsidArray();
    }

    public NbiProfileArray createNbiProfileArray() {
        return new NbiProfileArray();
    }

    public NbiProfile createNbiProfile() {
        return new NbiProfile();
    }

    public NbiProfileLinkArray createNbiProfileLinkArray() {
        return new NbiProfileLinkArray();
    }

    public NbiProfileLink createNbiProfileLink() {
        return new NbiProfileLink();
    }

    /**
     * To add a new bound class, add a method like this one: a public create method named after the
     * class that returns a bare constructor call. That keeps the class registered when the context
     * is built from this package.
     */
    public NbiDomainArray createNbiDomainArray() {
        return new NbiDomainArray();
    }
}
