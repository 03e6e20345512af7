package org.cyberix.radius.nbi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.activation.DataHandler;
import org.cyberix.radius.nbi.annotation.AlwaysAllowed;
import org.cyberix.radius.nbi.commander.GetClientInfoCommander;
import org.cyberix.radius.nbi.commander.GetClientStatisticsCommander;
import org.cyberix.radius.nbi.commander.GetGlobalConfigCommander;
import org.cyberix.radius.nbi.commander.GetServerInfoCommander;
import org.cyberix.radius.nbi.commander.GetVersionCommander;
import org.cyberix.radius.nbi.commander.InvalidateCacheCommander;
import org.cyberix.radius.nbi.commander.cyberixAuth.GetAuthAttrGroupListCmd;
import org.cyberix.radius.nbi.commander.cyberixAuth.GetAuthAttrListCmd;
import org.cyberix.radius.nbi.commander.cyberixAuth.GetAuthRoleListFullCmd;
import org.cyberix.radius.nbi.commander.cyberixAuth.GetAuthUserListCmd;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveApSummaryCommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveGuestStatisticsCommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveOnlineUsersCountCommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveTodayNewUsersCountCommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveTodayTrafficCommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveTodayUsersCountCommander;
import org.cyberix.radius.nbi.commander.domain.CreateDomainCommander;
import org.cyberix.radius.nbi.commander.domain.DeleteDomainCommander;
import org.cyberix.radius.nbi.commander.domain.DeleteDomainWithDependenciesCommander;
import org.cyberix.radius.nbi.commander.domain.EditDomainCommander;
import org.cyberix.radius.nbi.commander.domain.GetCurrentDomainCounter;
import org.cyberix.radius.nbi.commander.domain.GetDomainsByParamsCommander;
import org.cyberix.radius.nbi.commander.domain.GetFullDomainsChangedCmd;
import org.cyberix.radius.nbi.commander.domain.GetFullDomainsPartitionCmd;
import org.cyberix.radius.nbi.commander.domain.GetNbiDomainFlat;
import org.cyberix.radius.nbi.commander.domain.IsDomainUsedCommander;
import org.cyberix.radius.nbi.commander.domain.RetrieveDomainCommander;
import org.cyberix.radius.nbi.commander.domain.RetrieveDomainTimezoneCommander;
import org.cyberix.radius.nbi.commander.domain.RetrieveDomainTypeCommander;
import org.cyberix.radius.nbi.commander.domain.RetrieveDomainsTimezoneCommander;
import org.cyberix.radius.nbi.commander.domain.RetrieveDomainsTreeCommander;
import org.cyberix.radius.nbi.commander.ems.ChangeEsrDomainCmd;
import org.cyberix.radius.nbi.commander.ems.CreateTreeObjectCommander;
import org.cyberix.radius.nbi.commander.ems.EditTreeObjectCommander;
import org.cyberix.radius.nbi.commander.ems.FindObjectIdsByParamCmd;
import org.cyberix.radius.nbi.commander.ems.GeocodeCmd;
import org.cyberix.radius.nbi.commander.ems.GetAccessParamNamesListCmd;
import org.cyberix.radius.nbi.commander.ems.GetAddressesListByKladrCmd;
import org.cyberix.radius.nbi.commander.ems.GetApAccessParamListCmd;
import org.cyberix.radius.nbi.commander.ems.GetDynamicTunnelsStationsByClientCmd;
import org.cyberix.radius.nbi.commander.ems.GetGeoObjectsCmd;
import org.cyberix.radius.nbi.commander.ems.GetInitializationApListCmd;
import org.cyberix.radius.nbi.commander.ems.GetMacCellListCmd;
import org.cyberix.radius.nbi.commander.ems.GetTreeObjectListCmd;
import org.cyberix.radius.nbi.commander.ems.RemoveTreeObjectByIdCmd;
import org.cyberix.radius.nbi.commander.ems.RemoveTreeObjectsCmd;
import org.cyberix.radius.nbi.commander.ems.RetrieveDomainsIntegralStatusCmd2;
import org.cyberix.radius.nbi.commander.ems.RetrieveDomainsIntegralStatusCmd3;
import org.cyberix.radius.nbi.commander.entityProfile.CreateEntityProfileClassCmd;
import org.cyberix.radius.nbi.commander.entityProfile.CreateEntityProfileCmd;
import org.cyberix.radius.nbi.commander.entityProfile.CreateEntityProfileValuesCmd;
import org.cyberix.radius.nbi.commander.entityProfile.DeleteEntityProfileByIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.DeleteEntityProfileClassByIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.DeleteEntityProfileValuesCmd;
import org.cyberix.radius.nbi.commander.entityProfile.EditEntityProfileByIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.EditEntityProfileClassCmd;
import org.cyberix.radius.nbi.commander.entityProfile.EditEntityProfileValuesCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileByIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileClassByIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileClassesByProfileIdAndRelationTypeCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileClassesByProfileIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileListCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileValueByClassIdAndKeyCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileValuesByClassIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.SetEntityProfileValuesCmd;
import org.cyberix.radius.nbi.commander.nas.CreateNasCommander;
import org.cyberix.radius.nbi.commander.nas.EditNasCommander;
import org.cyberix.radius.nbi.commander.nas.EditNasIpCommander;
import org.cyberix.radius.nbi.commander.nas.GetNbiApDeviceCommander;
import org.cyberix.radius.nbi.commander.nas.GetSubnetProfileListCommander;
import org.cyberix.radius.nbi.commander.nas.RemoveNasCommander;
import org.cyberix.radius.nbi.commander.nas.RetrieveNasListCommander;
import org.cyberix.radius.nbi.commander.nas.RetrieveNasListWithPagesCommander;
import org.cyberix.radius.nbi.commander.nas.SetNasPropsCommander;
import org.cyberix.radius.nbi.commander.nbi.RetrieveApGraphicCommander;
import org.cyberix.radius.nbi.commander.nbi.Sorm3GetAndDeleteAbonentsCSVUpdateCommander;
import org.cyberix.radius.nbi.commander.ngw.SendEmailCommander;
import org.cyberix.radius.nbi.commander.ott.GetOttConfigCmd;
import org.cyberix.radius.nbi.commander.ott.link.CreateOttLinkCmd;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.CreateHotspotAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.CreateHotspotDefAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.DeleteHotspotAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.DeleteHotspotDefAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.EditHotspotAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.EditHotspotDefAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.RetrieveHotspotAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.RetrieveHotspotAccessLists;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.RetrieveHotspotDefAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.RetrieveHotspotDefAccessLists;
import org.cyberix.radius.nbi.commander.pcrf.apps.DeleteAppsCmd;
import org.cyberix.radius.nbi.commander.pcrf.apps.GetAppsCmd;
import org.cyberix.radius.nbi.commander.pcrf.apps.GetAppsListCmd;
import org.cyberix.radius.nbi.commander.pcrf.apps.GetAvailableAppsListCmd;
import org.cyberix.radius.nbi.commander.pcrf.apps.SetAppsCmd;
import org.cyberix.radius.nbi.commander.pcrf.scripts.AddScriptCmd;
import org.cyberix.radius.nbi.commander.pcrf.scripts.DeleteScriptCmd;
import org.cyberix.radius.nbi.commander.pcrf.scripts.EditScriptCmd;
import org.cyberix.radius.nbi.commander.pcrf.scripts.GetScriptsListCachedCmd;
import org.cyberix.radius.nbi.commander.pcrf.scripts.GetScriptsListCmd;
import org.cyberix.radius.nbi.commander.pcrf.service.GetServiceProfileCmd;
import org.cyberix.radius.nbi.commander.pcrf.session.DisconnectDomainCmd;
import org.cyberix.radius.nbi.commander.pcrf.session.DisconnectSessionCmd;
import org.cyberix.radius.nbi.commander.pcrf.session.DisconnectSsidCmd;
import org.cyberix.radius.nbi.commander.pcrf.session.GetPcrfSessionsStatCmd;
import org.cyberix.radius.nbi.commander.pcrf.shaper.DeleteVlanShaperDownCmd;
import org.cyberix.radius.nbi.commander.pcrf.shaper.DeleteVlanShaperUpCmd;
import org.cyberix.radius.nbi.commander.pcrf.shaper.GetVlanShaperDownCmd;
import org.cyberix.radius.nbi.commander.pcrf.shaper.GetVlanShaperUpCmd;
import org.cyberix.radius.nbi.commander.pcrf.urlFilters.DeleteUrlFilterCmd;
import org.cyberix.radius.nbi.commander.pcrf.vrf.DeleteVrfCmd;
import org.cyberix.radius.nbi.commander.pcrf.vrf.GetVrfCmd;
import org.cyberix.radius.nbi.commander.pcrf.vrf.GetVrfListCmd;
import org.cyberix.radius.nbi.commander.pcrf.vrf.SetVrfCmd;
import org.cyberix.radius.nbi.commander.portal.ClonePortalCommander;
import org.cyberix.radius.nbi.commander.portal.EditPortalParamsCommander;
import org.cyberix.radius.nbi.commander.portal.GetPortalParamsCommander;
import org.cyberix.radius.nbi.commander.portal.RetrieveAvailablePortalParamsCommander;
import org.cyberix.radius.nbi.commander.portal.RetrievePortalListCommander;
import org.cyberix.radius.nbi.commander.portal.RetrievePortalTariffListCommander;
import org.cyberix.radius.nbi.commander.portal.SetTariffsForPortalCommander;
import org.cyberix.radius.nbi.commander.profile.CreateProfileLinkCommander;
import org.cyberix.radius.nbi.commander.profile.CreateTechnicalProfileCommander;
import org.cyberix.radius.nbi.commander.profile.GetInitLinkParamListCommander;
import org.cyberix.radius.nbi.commander.profile.GetInitStatusCommander;
import org.cyberix.radius.nbi.commander.profile.RemoveRuleLinkByDomain;
import org.cyberix.radius.nbi.commander.profile.RemoveRuleLinkByNodeDomain;
import org.cyberix.radius.nbi.commander.profile.RemoveRuleLinkCommander;
import org.cyberix.radius.nbi.commander.profile.RemoveTechnicalProfileCommander;
import org.cyberix.radius.nbi.commander.profile.RetrieveProfileListCommander;
import org.cyberix.radius.nbi.commander.profile.RetrieveRuleLinkListCommander;
import org.cyberix.radius.nbi.commander.profile.RetrieveRulesListCommander;
import org.cyberix.radius.nbi.commander.profile.SetProfileByDomainCommander;
import org.cyberix.radius.nbi.commander.profile.SetProfileByIpCommander;
import org.cyberix.radius.nbi.commander.profile.SetProfileByMacCommander;
import org.cyberix.radius.nbi.commander.profile.SetRuleByDomainCommander;
import org.cyberix.radius.nbi.commander.profile.SetRuleByIpCommander;
import org.cyberix.radius.nbi.commander.profile.SetRuleByMacCommander;
import org.cyberix.radius.nbi.commander.service.RetrieveServiceListCachedCommander;
import org.cyberix.radius.nbi.commander.ssid.CreateSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.DesyncSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.EditSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.GetAPDomainListBySSIDCommander;
import org.cyberix.radius.nbi.commander.ssid.GetAsyncProcessStatusCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidByDomainCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidByIpCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidByMacCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveNasListBySsidCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrievePolicyListCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDAttrListCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDByWebPortalCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDListByDomainCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDListV2Commander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDListV3Commander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSsidListByNasCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSsidListCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveUserListBySsidCommander;
import org.cyberix.radius.nbi.commander.ssid.SetSSIDByMacCommander;
import org.cyberix.radius.nbi.commander.ssid.SetSsidByDomainCommander;
import org.cyberix.radius.nbi.commander.ssid.SyncSsidCommander;
import org.cyberix.radius.nbi.commander.sso.AddSsoUserCommander;
import org.cyberix.radius.nbi.commander.sso.DeleteSsoUserCommander;
import org.cyberix.radius.nbi.commander.sso.GetSsoUserByEmailCommander;
import org.cyberix.radius.nbi.commander.sso.GetSsoUserByNameCommander;
import org.cyberix.radius.nbi.commander.sso.GetSsoUserByParamCommander;
import org.cyberix.radius.nbi.commander.statistic.GetAPInfoByMacListCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveAPDomainTimeStatisticsCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveApTimeStatsCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveDomainSsidTypeStatisticCmd;
import org.cyberix.radius.nbi.commander.statistic.RetrieveNasTimeStatisticsCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveRadiusSSIDGroupStatisticsCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveRadiusSSIDIntervalStatisticsCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveRadiusUserTimeStatisticsCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveUserLocationHistoryCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveUserSessionsCmd;
import org.cyberix.radius.nbi.commander.statistic.TopActiveRadiusUsersCommander;
import org.cyberix.radius.nbi.commander.sys.GetHostNameCommander;
import org.cyberix.radius.nbi.commander.tariff.CreateTariffCommander;
import org.cyberix.radius.nbi.commander.tariff.EditTariffCommander;
import org.cyberix.radius.nbi.commander.tariff.GetCurrentTariffsHashCmd;
import org.cyberix.radius.nbi.commander.tariff.GetFullTariffsPartitionCmd;
import org.cyberix.radius.nbi.commander.tariff.RemoveTariffCommander;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffCachedCommander;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListByTypeCmd;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListCommanderV1;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListCommanderV2;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListCommanderV3;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListCommanderV4;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListCommanderV5;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListForPortalCmd;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListFreeFilterCmd;
import org.cyberix.radius.nbi.commander.tariff.RetrieveTariffAttrListCommander;
import org.cyberix.radius.nbi.commander.tariff.RetrieveTariffCommanderV1;
import org.cyberix.radius.nbi.commander.tariff.RetrieveTariffCommanderV2;
import org.cyberix.radius.nbi.commander.tariff.RetrieveTariffFullAttrListCommander;
import org.cyberix.radius.nbi.commander.user.AddRadiusUserGroupCommander;
import org.cyberix.radius.nbi.commander.user.CreateRadiusUserCommander;
import org.cyberix.radius.nbi.commander.user.CreateRadiusUserCommanderV2;
import org.cyberix.radius.nbi.commander.user.DeactivateRadiusUserCommander;
import org.cyberix.radius.nbi.commander.user.DeactivateRadiusUserTemporarilyCommander;
import org.cyberix.radius.nbi.commander.user.EditRadiusUserCommander;
import org.cyberix.radius.nbi.commander.user.EditRadiusUserDomainCommander;
import org.cyberix.radius.nbi.commander.user.GenerateRadiusUserCommander;
import org.cyberix.radius.nbi.commander.user.GenerateRadiusUserCommanderV2;
import org.cyberix.radius.nbi.commander.user.GenerateUserTLSCertificateCommander;
import org.cyberix.radius.nbi.commander.user.GenerateUserTLSCertificateCommanderV2;
import org.cyberix.radius.nbi.commander.user.GroupRemoveRadiusUsersCommander;
import org.cyberix.radius.nbi.commander.user.RemoveRadiusUserAttributesCommander;
import org.cyberix.radius.nbi.commander.user.RemoveRadiusUserByDomainCommander;
import org.cyberix.radius.nbi.commander.user.RemoveRadiusUserByGroupCommander;
import org.cyberix.radius.nbi.commander.user.RemoveRadiusUserCommander;
import org.cyberix.radius.nbi.commander.user.RemoveRadiusUserGroupCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveLastRadiusUserListByCategoryCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveLastRadiusUserListCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusAcctDataCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusOperListCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUserAcctDataCommander2;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUserAcctDataCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUserAttrListCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUserCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUserListCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUserShortInfoListCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUsersFreeSearchCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUsersStatCountersCommander;
import org.cyberix.radius.nbi.commander.user.UpdateRadiusUserActivityCmd;
import org.cyberix.radius.nbi.commander.user.UpdateRadiusUserPortalScenarioIndexCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.authService.NbiAuthAttrArrayResponse;
import org.cyberix.radius.nbi.object.authService.NbiAuthRoleArrayResponse;
import org.cyberix.radius.nbi.object.authService.NbiAuthUserArrayResponse;
import org.cyberix.radius.nbi.object.ems.xml.GeocodeResponse;
import org.cyberix.radius.nbi.object.ems.xml.kladr.GetAddressesListResponse;
import org.cyberix.radius.nbi.object.ngw.NgwResponse;
import org.cyberix.radius.nbi.object.ott.NbiOttDocumentResponse;
import org.cyberix.radius.nbi.object.ott.NbiOttLinkResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiKeyArray;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.AsyncProcessResponse;
import org.cyberix.radius.nbi.object.response.NbiApSummary;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiCodeAcctResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeAcctSummaryResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeApDomainStatisticsResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeAsyncTasksResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeBigIntegerResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeClientInfo;
import org.cyberix.radius.nbi.object.response.NbiCodeClientStatistics;
import org.cyberix.radius.nbi.object.response.NbiCodeEntryDescrResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeLightRadiusUserResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeMessageResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNameDescrResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNameDomainResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNameResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNasResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNasStatisticsResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeParameterListResponse;
import org.cyberix.radius.nbi.object.response.NbiCodePortalListResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeProfileLinkResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeProfileResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserGItemResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserItemResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserItemSingleResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeServerInfoResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeSingleTariffResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeSingleTariffWithBrasResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeSsidResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffExtendedResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffHashReponse;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffIncludeBrasResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffWithBrasHashResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffWithPortalsResponse;
import org.cyberix.radius.nbi.object.response.NbiDisconnectSessionResponse;
import org.cyberix.radius.nbi.object.response.NbiDomain;
import org.cyberix.radius.nbi.object.response.NbiDomainFlatResponse;
import org.cyberix.radius.nbi.object.response.NbiDomainUsage;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.cyberix.radius.nbi.object.response.NbiGuestStatistics;
import org.cyberix.radius.nbi.object.response.NbiInitializationApListResponse;
import org.cyberix.radius.nbi.object.response.NbiIntegerArrayResponse;
import org.cyberix.radius.nbi.object.response.NbiNameArray;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiNameDomainArray;
import org.cyberix.radius.nbi.object.response.NbiNameDomainTotalResponse;
import org.cyberix.radius.nbi.object.response.NbiPCRFScriptArrayHashResponse;
import org.cyberix.radius.nbi.object.response.NbiPCRFScriptArrayResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiSsidArrayResponse;
import org.cyberix.radius.nbi.object.response.NbiTariffAttrListResponse;
import org.cyberix.radius.nbi.object.response.NbiTaskIdListResponse;
import org.cyberix.radius.nbi.object.response.apList.NbiApDeviceResponse;
import org.cyberix.radius.nbi.object.response.apList.NbiTreeObjResponse;
import org.cyberix.radius.nbi.object.response.apListByMac.NbiApInfoByMacResponse;
import org.cyberix.radius.nbi.object.response.cell.NbiMacCellListResponse;
import org.cyberix.radius.nbi.object.response.domainTraffic.NbiDomainSsidTypeStatisticResponse;
import org.cyberix.radius.nbi.object.response.domains.NbiCodeDomainResponse;
import org.cyberix.radius.nbi.object.response.domains.NbiDomain2ArrayResponse;
import org.cyberix.radius.nbi.object.response.domains.NbiDomainsIntegralStatusResponse;
import org.cyberix.radius.nbi.object.response.domains.NbiDomainsTimezoneResponse;
import org.cyberix.radius.nbi.object.response.domains.ProfileValueArray;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileClassListResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileClassResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileListResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValue;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValueListResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValueResponse;
import org.cyberix.radius.nbi.object.response.geo.NbiGeoApResponse;
import org.cyberix.radius.nbi.object.response.locationHistory.NbiLocationHistoryResponse;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiAppsListResponse;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiAppsResponse;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiAvailableAppsResponse;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiSetAppsList;
import org.cyberix.radius.nbi.object.response.pcrf.service.NbiServiceProfileResponse;
import org.cyberix.radius.nbi.object.response.pcrf.subnets.NbiLocationSubnetProfileBonnieResponse;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiStringList;
import org.cyberix.radius.nbi.object.response.pcrf.userLists.NbiHotspotAccessListsResponse;
import org.cyberix.radius.nbi.object.response.pcrf.vrf.NbiVrfListResponse;
import org.cyberix.radius.nbi.object.response.pcrf.vrf.NbiVrfResponse;
import org.cyberix.radius.nbi.object.response.portal.NbiPortalPropertiesResponse;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUsersFlatResponse;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUsersStatCountersResponse;
import org.cyberix.radius.nbi.object.response.service.NbiCodeServicesHashResponse;
import org.cyberix.radius.nbi.object.response.sorm2.NbiSorm2ClientListResponse;
import org.cyberix.radius.nbi.object.response.sorm2.NbiSorm2ClientProfile;
import org.cyberix.radius.nbi.object.response.sorm2.NbiSorm2ClientResponse;
import org.cyberix.radius.nbi.object.response.sorm3.NbiSorm3CsvFileResponse;
import org.cyberix.radius.nbi.object.response.ssidstats.NbiRadiusSSIDIntervalStatisticsResponse;
import org.cyberix.radius.nbi.object.response.ssidstats.NbiRadiusSSIDStatisticsResponse;
import org.cyberix.radius.nbi.object.response.sso.NbiSsoUsersResponse;
import org.cyberix.radius.nbi.object.response.statistic.NbiApStatisticsResponse;
import org.cyberix.radius.nbi.object.response.statistic.NbiGraphItemResponse;
import org.cyberix.radius.nbi.object.response.topactiveusers.NbiTopActiveUsersResponse;
import org.cyberix.radius.nbi.object.response.tunnel.DynamicTunnelsStationsResponse;
import org.cyberix.radius.nbi.object.response.userSessions.NbiUserSessionsResponse;
import org.cyberix.radius.nbi.object.tls.CertificateSubjectInfo;
import org.cyberix.radius.nbi.object.tls.TlsCrtData;
import org.cyberix.radius.nbi.commander.ems.GetAllWifiNetworkInfoCmd;
import org.cyberix.radius.nbi.commander.ems.GetGeoObjectsListCmd;
import org.cyberix.radius.nbi.commander.ems.RetrieveMesAndEsrStatisticCmd;
import org.cyberix.radius.nbi.commander.nbi.Sorm3RetrieveAllSsidLinkListCmd;
import org.cyberix.radius.nbi.commander.pcrf.shaper.GetDomainShaperMergedCmd;
import org.cyberix.radius.nbi.commander.statistic.GetRadiusCountValueCmd;
import org.cyberix.radius.nbi.commander.statistic.GetRadiusKeyValueDiagramCmd;
import org.cyberix.radius.nbi.commander.statistic.NbiCodeAuthMethodsStatisticsResponse;
import org.cyberix.radius.nbi.commander.statistic.RetrieveApSuccessAuthUsersStatsCmd;
import org.cyberix.radius.nbi.commander.statistic.RetrieveTimeStatisticCmd;
import org.cyberix.radius.nbi.object.ems.aplist.GetGeoObjectListRequest;
import org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse.GetAllWifiNetworkInfoResponse;
import org.cyberix.radius.nbi.object.ems.xml.retrievemesandesrstatisticresponse.RetrieveMesAndEsrStatisticResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusTimeStatisticResponce;
import org.cyberix.radius.nbi.object.response.geo.list.NbiGetGeoApListResponse;
import org.cyberix.radius.nbi.object.response.pcrf.shaper.NbiDomainShaperProfileMergedResponse;
import org.cyberix.radius.nbi.object.response.statistic.NbiDoubleValueResponse;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.service.elvis.data.portals.PortalEditProperties;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.RequestInfo;


/**
 * Public operation names start with an upper-case letter, which the method-naming check flags.
 * Renaming them would change the public method names callers use.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("NM_METHOD_NAMING_CONVENTION")
public class RadiusNbiService {

    /**
     * Every operation below delegates to this single Northbound, passing a commander class and a
     * request.
     */
    private final Northbound service;

    /**
     * Создание экземпляра сервиса
     */
    public RadiusNbiService() {
        // The Northbound instance is obtained once per RadiusNbiService. Any CyberixException or
        // RuntimeException is logged and rethrown as a RuntimeException, so no instance is ever
        // built without a working service.
        Northbound wrappedService;
        try {
            wrappedService = Northbound.getInstance();
        } catch (CyberixException | RuntimeException e) {
            Log.l.error("System error while initialize Northbound", e);
            throw new RuntimeException("Failed to start NBI service", e);
        }
        // The final field is assigned only after getInstance has returned.
        service = wrappedService;
    }

    /**
     * Запрос версии RADIUSNBI сервиса
     *
     * @return NbiCodeMessageResponse
     * @see NbiCodeMessageResponse
     * @see GetVersionCommander
     */
    @AlwaysAllowed
    public NbiCodeMessageResponse GetVersion() {

        // The operation takes no parameters, so null is passed instead of a request.
        return service.handle(GetVersionCommander.class, null);
    }

    /**
     * Запрос информации о RADIUSNBI клиенте
     *
     * @return NbiCodeClientInfo
     * @see NbiCodeClientInfo
     * @see GetClientInfoCommander
     */
    public NbiCodeClientInfo GetClientInfo() {

        return service.handle(GetClientInfoCommander.class, null);
    }

    /**
     * Запрос статистики RADIUSNBI клиента
     *
     * @return NbiCodeClientStatistics
     * @see NbiCodeClientStatistics
     * @see GetClientStatisticsCommander
     */
    public NbiCodeClientStatistics GetClientStatistics() {

        return service.handle(GetClientStatisticsCommander.class, null);
    }

    /**
     * Запрос списка атрибутов RADIUS пользователей
     *
     * @return NbiCodeEntryDescrResponse
     * @see NbiCodeEntryDescrResponse
     * @see RetrieveRadiusUserAttrListCommander
     */
    public NbiCodeEntryDescrResponse RetrieveRadiusUserAttrList() {

        return service.handle(RetrieveRadiusUserAttrListCommander.class, null);
    }

    /**
     * Запрос списка операций для RADIUS атрибута
     *
     * @param attr RADIUS атрибут
     * @return NbiCodeEntryDescrResponse
     * @see NbiCodeEntryDescrResponse
     * @see RetrieveRadiusOperListCommander
     */
    public NbiCodeEntryDescrResponse RetrieveRadiusOperList(String attr
    ) {
        // Each call builds its own request, so concurrent calls share no request state here.
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.ATTR, attr);

        return service.handle(RetrieveRadiusOperListCommander.class, request);
    }

    /**
     * Запрос списка операций для RADIUS атрибута
     * версии 2
     *
     * @param attr RADIUS атрибут
     * @param locale Локаль
     * @return NbiCodeEntryDescrResponse
     * @see NbiCodeEntryDescrResponse
     * @see RetrieveRadiusOperListCommander
     */
    public NbiCodeEntryDescrResponse RetrieveRadiusOperListV2(String locale,
            String attr
    ) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.ATTR, attr);
        // Version 2 differs only by also setting LOCALE. Both versions share
        // RetrieveRadiusOperListCommander, so the version 1 call simply leaves LOCALE unset.
        request.setParam(INbiRequest.NbiRequestKey.LOCALE, locale);

        return service.handle(RetrieveRadiusOperListCommander.class, request);
    }

    /**
     * Добавление нового RADIUS пользователя версии 2
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param tariffCode - код тарифа, к которому пользователь принадлежит
     * @param attribute Набор упаковываемых в сервис значений RADIUS атрибутов
     * @param certificateSubjectInfo Данные экземпляра сертификата
     * @return NbiCodeRadiusUserItemSingleResponse
     * @see NbiCodeRadiusUserItemSingleResponse
     * @see CreateRadiusUserCommanderV2
     */
    public NbiCodeRadiusUserItemSingleResponse CreateRadiusUserV2(
            String username,
            String domain,
            String tariffCode,
            CertificateSubjectInfo certificateSubjectInfo,
            NbiAttr... attribute) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        // Version 2 sends certificate subject data under CRT_SUBJ_INFO. The deprecated
        // CreateRadiusUser sends TlsCrtData under TLS_CRT_DATA to a different commander.
        request.setParam(INbiRequest.NbiRequestKey.CRT_SUBJ_INFO, certificateSubjectInfo);
        // Attributes are converted with CommonUtils.parseRadiusAttr before being stored. The
        // tariff methods put the raw NbiAttr array under the same ATTR_LIST key, and
        // RemoveRadiusUserAttributes puts plain strings there. The type under ATTR_LIST therefore
        // depends on the commander.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, CommonUtils.parseRadiusAttr(attribute));

        return service.handle(CreateRadiusUserCommanderV2.class, request);
    }

    /**
     * Добавление нового RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param tariffCode - код тарифа, к которому пользователь принадлежит
     * @param attribute Набор упаковываемых в сервис значений RADIUS атрибутов
     * @param tlsCrtData данные сертификата
     * @return NbiCodeRadiusUserItemSingleResponse
     * @see NbiCodeRadiusUserItemSingleResponse
     * @see CreateRadiusUserCommander
     */
    @Deprecated
    public NbiCodeRadiusUserItemSingleResponse CreateRadiusUser(
            String username,
            String domain,
            String tariffCode,
            TlsCrtData tlsCrtData,
            NbiAttr... attribute) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        // TlsCrtData is stored under TLS_CRT_DATA; see CreateRadiusUserV2 for the replacement key.
        request.setParam(INbiRequest.NbiRequestKey.TLS_CRT_DATA, tlsCrtData);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, CommonUtils.parseRadiusAttr(attribute));

        return service.handle(CreateRadiusUserCommander.class, request);
    }

    /**
     * Редактирование RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param attributes Набор упаковываемых в сервис значений RADIUS атрибутов
     * @return NbiResponse
     * @see NbiResponse
     * @see EditRadiusUserCommander
     */
    public NbiResponse EditRadiusUser(
            String username,
            String domain,
            NbiAttr... attributes) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, CommonUtils.parseRadiusAttr(attributes));

        return service.handle(EditRadiusUserCommander.class, request);
    }

    /**
     * Убрать установленные ранее параметры у RADIUS-пользователя по списку
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param attribute Список удаляемых атрибутов
     * @return NbiResponse
     * @see NbiResponse
     * @see RemoveRadiusUserAttributesCommander
     */
    public NbiResponse RemoveRadiusUserAttributes(
            String username,
            String domain,
            String... attribute) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        // Attribute names go in as a raw String array, not through CommonUtils.parseRadiusAttr. A
        // call with no names gives an empty array; an explicit null gives null.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attribute);

        return service.handle(RemoveRadiusUserAttributesCommander.class, request);
    }

    /**
     * Редактирование домена RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param domain Текущий домен пользователя
     * @param newDomain Новый домен
     * @return NbiResponse
     * @see NbiResponse
     * @see EditRadiusUserDomainCommander
     */
    public NbiResponse EditRadiusUserDomain(
            String username,
            String domain,
            String newDomain) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        // DOMAIN names the user's current domain and NEW_DOMAIN the domain to move to; swapping
        // them would look the user up in the wrong domain.
        request.setParam(INbiRequest.NbiRequestKey.NEW_DOMAIN, newDomain);

        return service.handle(EditRadiusUserDomainCommander.class, request);
    }

    /**
     * Удаление RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @return NbiResponse
     * @see NbiResponse
     * @see RemoveRadiusUserCommander
     */
    public NbiResponse RemoveRadiusUser(
            String username,
            String domain) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);

        return service.handle(RemoveRadiusUserCommander.class, request);
    }

    /**
     * Групповое удаление пользователей
     *
     * @param users Набор пар имя пользователя / домен
     * @return NbiResponse
     */
    public NbiResponse GroupRemoveRadiusUsers(NbiNameDomainArray users) {
        INbiRequest request = new NbiRequestImpl();
        // The whole NbiNameDomainArray goes in as one parameter under USERS; pairs are not split
        // here.
        request.setParam(INbiRequest.NbiRequestKey.USERS, users);

        return service.handle(GroupRemoveRadiusUsersCommander.class, request);
    }

    /**
     * Удалить всех радиус-пользователей в домене
     *
     * @param domain Имя домена
     * @return NbiResponse
     * @see NbiResponse
     * @see RemoveRadiusUserByDomainCommander
     */
    public NbiResponse RemoveRadiusUserByDomain(String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);

        return service.handle(RemoveRadiusUserByDomainCommander.class, request);
    }

    /**
     * Удалить всех радиус-пользователей для тарифа
     *
     * @param tariffCode Код тарифа
     * @return NbiResponse
     * @see NbiResponse
     * @see RemoveRadiusUserByGroupCommander
     */
    public NbiResponse RemoveRadiusUserByTariff(String tariffCode) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);

        // Removal by tariff is handled by RemoveRadiusUserByGroupCommander, with the tariff code
        // under CODE.
        return service.handle(RemoveRadiusUserByGroupCommander.class, request);
    }

    /**
     * Деактивация RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param deactivate Переключатель
     * @return NbiResponse
     * @see NbiResponse
     * @see DeactivateRadiusUserCommander
     */
    public NbiResponse DeactivateRadiusUser(
            String username,
            String domain,
            Boolean deactivate) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        // The Boolean flag is passed as is, so null is forwarded as well as true and false.
        request.setParam(INbiRequest.NbiRequestKey.FLAG, deactivate);

        // Unlike most methods here, this call passes the commander's simple name as an extra first
        // argument to handle. The name is taken from the class itself, so renaming the commander
        // keeps the two in step.
        return service.handle(DeactivateRadiusUserCommander.class.getSimpleName(),
                DeactivateRadiusUserCommander.class,
                request);
    }

    /**
     * Временная деактивация RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param deactivate переключатель
     * @param deactivationStopTime время окончания деактивации
     * @return NbiResponse
     * @see NbiResponse
     * @see DeactivateRadiusUserTemporarilyCommander
     */
    public NbiResponse DeactivateRadiusUserTemporarily(
            String username,
            String domain,
            Boolean deactivate,
            String deactivationStopTime) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.FLAG, deactivate);
        // The stop time is passed on as the caller's string, not parsed here.
        request.setParam(INbiRequest.NbiRequestKey.TIME, deactivationStopTime);

        // Same three-argument form of handle as DeactivateRadiusUser, with the name derived from
        // the commander class.
        return service.handle(DeactivateRadiusUserTemporarilyCommander.class
                .getSimpleName(),
                DeactivateRadiusUserTemporarilyCommander.class,
                request);
    }

    /**
     * Создать новый сертификат для RADIUS пользователя на определённый срок
     * версии 2
     *
     * @param username Имя пользователя
     * @param oldDomain Текущий домен пользователя
     * @param newDomain Новый домен пользователя
     * @param password Пароль для доступа к закрытому ключу
     * @param validityPeriod Срок действия сертификата
     * @return NbiResponse
     * @see GenerateUserTLSCertificateCommanderV2
     */
    public NbiResponse CreateUserTLSCertificateV2(
            String username,
            String oldDomain,
            String newDomain,
            String password,
            Integer validityPeriod) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        // The current domain goes under DOMAIN and the target under NEW_DOMAIN, the same pairing
        // as in EditRadiusUserDomain.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, oldDomain);
        request.setParam(INbiRequest.NbiRequestKey.NEW_DOMAIN, newDomain);
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD, password);
        // Version 2 sends only an Integer validity period under CERT_VALIDITY_PERIOD instead of a
        // full TlsCrtData, and it goes to GenerateUserTLSCertificateCommanderV2.
        request.setParam(INbiRequest.NbiRequestKey.CERT_VALIDITY_PERIOD, validityPeriod);

        return service.handle(GenerateUserTLSCertificateCommanderV2.class,
                request);
    }

    /**
     * Создать новый сертификат для RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param oldDomain Текущий домен пользователя
     * @param newDomain Новый домен пользователя
     * @param password Пароль для доступа к закрытому ключу
     * @param tlsCrtData данные сертификата
     * @return NbiResponse
     * @see NbiResponse
     * @see GenerateUserTLSCertificateCommander
     */
    @Deprecated
    public NbiResponse CreateUserTLSCertificate(
            String username,
            String oldDomain,
            String newDomain,
            String password,
            TlsCrtData tlsCrtData) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, oldDomain);
        request.setParam(INbiRequest.NbiRequestKey.NEW_DOMAIN, newDomain);
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD, password);
        request.setParam(INbiRequest.NbiRequestKey.TLS_CRT_DATA, tlsCrtData);

        return service.handle(GenerateUserTLSCertificateCommander.class,
                request);
    }

    /**
     * Запрос RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @return NbiCodeRadiusUserItemSingleResponse
     * @see NbiCodeRadiusUserItemSingleResponse
     * @see RetrieveRadiusUserCommander
     */
    public NbiCodeRadiusUserItemSingleResponse RetrieveRadiusUser(
            String username,
            String domain) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);

        return service.handle(RetrieveRadiusUserCommander.class, request);
    }

    /**
     * Запрос списка RADIUS пользователей версии 2
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param tariffCode код тарифа
     * @param attributeName Список запрашиваемых атрибутов
     * @param deactivated Флаг деактивации
     * @param count Количество записей на странице
     * @param page Номер страницы
     * @param orderBy Поле, по которому выполняется сортировка
     * @param orderType Тип сортировки
     * @param attrFilter Фильтр на атрибут; не применяется, если имя атрибута
     * не задано
     * @return NbiCodeRadiusUserItemResponse
     * @see NbiCodeRadiusUserItemResponse
     * @see RetrieveRadiusUserListCommander
     */
    public NbiCodeRadiusUserItemResponse RetrieveRadiusUserListV2(
            String username,
            String domain,
            String tariffCode,
            NbiAttr attrFilter,
            Boolean deactivated,
            Integer count,
            Integer page,
            String orderBy,
            String orderType,
            String... attributeName) {

        INbiRequest request = new NbiRequestImpl();
        // An empty or null username leaves USER_NAME unset, so "" and null both mean "any user".
        // Domain, tariff code and the other parameters below are passed on even when null or
        // empty.
        if (username != null && !username.isEmpty()) {
            request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        }
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        // An attribute filter whose name is empty is replaced by null, so the filter is not
        // applied, as the method's javadoc promises. A filter with a non-empty name is passed on
        // as given, whatever its value.
        if (attrFilter != null && Convert.isEmpty(attrFilter.getName())) {
            attrFilter = null;
        }
        request.setParam(INbiRequest.NbiRequestKey.ATTR_FILTER, attrFilter);
        // The deactivated filter uses the same FLAG key as DeactivateRadiusUser.
        request.setParam(INbiRequest.NbiRequestKey.FLAG, deactivated);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);
        // With no attribute names given, varargs yields an empty array rather than null.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attributeName);

        return service.handle(RetrieveRadiusUserListCommander.class, request);
    }

    /**
     * Получение краткой информации о RADIUS пользователях
     *
     * @param domain Домен
     * @param ssid SSID
     * @return NbiCodeRadiusUserItemResponse
     * @see NbiCodeRadiusUserItemResponse
     * @see RetrieveRadiusUserShortInfoListCommander
     */
    public NbiCodeRadiusUserItemResponse RetrieveRadiusUserShortInfoList(
            String domain,
            String ssid) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);

        // Only DOMAIN and SSID are set; no paging keys are sent for the short list.
        return service.handle(RetrieveRadiusUserShortInfoListCommander.class,
                request);
    }

    /**
     * Запрос списка RADIUS пользователей (свободный поиск)
     *
     * @param filter строка поиска пользователей
     * @param domain Домен
     * @param count Количество записей
     * @param startIndex Смещение данных
     * @param orderBy Поле, по которому выполняется сортировка
     * @param orderType Тип сортировки
     * @param categories категории поиска
     * @return NbiRadiusUsersFlatResponse
     * @see NbiRadiusUsersFlatResponse
     * @see RetrieveRadiusUsersFreeSearchCommander
     */
    public NbiRadiusUsersFlatResponse RetrieveRadiusUsersFreeSearch(
            String filter,
            String domain,
            Integer count,
            Integer startIndex,
            String orderBy,
            String orderType,
            String... categories) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.FLEX_FILTER, filter);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        // Free search pages by offset, with COUNT and START_INDEX, while the list methods page by
        // COUNT and PAGE. Neither value is checked here.
        request.setParam(INbiRequest.NbiRequestKey.START_INDEX, startIndex);
        request.setParam(INbiRequest.NbiRequestKey.USER_CATEGORY, categories);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);

        return service.handle(RetrieveRadiusUsersFreeSearchCommander.class,
                request);
    }

    /**
     * Запрос списка RADIUS пользователей (поиск с фильтрацией по полям)
     *
     * @param domain Домен
     * @param count Количество записей
     * @param startIndex Смещение данных
     * @param orderBy Поле, по которому выполняется сортировка
     * @param orderType Тип сортировки
     * @param fieldFilters Фильтры, наложенные на атрибуты
     * @param categories категории поиска
     * @return NbiRadiusUsersFlatResponse
     * @see NbiRadiusUsersFlatResponse
     * @see RetrieveRadiusUsersFreeSearchCommander
     */
    public NbiRadiusUsersFlatResponse RetrieveRadiusUsersWithFieldFilters(
            String domain,
            Integer count,
            Integer startIndex,
            String orderBy,
            String orderType,
            NbiParameterArray fieldFilters,
            String... categories) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.START_INDEX, startIndex);
        request.setParam(INbiRequest.NbiRequestKey.USER_CATEGORY, categories);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);
        // This method shares RetrieveRadiusUsersFreeSearchCommander with
        // RetrieveRadiusUsersFreeSearch. It sets no FLEX_FILTER and puts the field filters under
        // ATTR_LIST, which the free search never sets.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, fieldFilters);

        return service.handle(RetrieveRadiusUsersFreeSearchCommander.class,
                request);
    }

    /**
     * Запрос счетчиков RADIUS пользователей
     *
     * @param domain Домен
     * @param categories Категории
     * @return NbiRadiusUsersStatCountersResponse
     * @see NbiRadiusUsersStatCountersResponse
     * @see RetrieveRadiusUsersStatCountersCommander
     */
    public NbiRadiusUsersStatCountersResponse RetrieveRadiusUsersStatCounters(
            String domain,
            String... categories
    ) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        // An empty categories array is still stored under USER_CATEGORY.
        request.setParam(INbiRequest.NbiRequestKey.USER_CATEGORY, categories);

        return service.handle(RetrieveRadiusUsersStatCountersCommander.class,
                request);
    }

    /**
     * Запрос списка RADIUS пользователей
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param tariffCode код тарифа
     * @param attributeName Список запрашиваемых атрибутов
     * @param deactivated Флаг деактивации
     * @param count Количество записей на странице
     * @param page Номер страницы
     * @param orderBy Поле, по которому выполняется сортировка
     * @param orderType Тип сортировки
     * @return NbiCodeRadiusUserItemResponse
     * @see NbiCodeRadiusUserItemResponse
     * @see RetrieveRadiusUserListCommander
     */
    public NbiCodeRadiusUserItemResponse RetrieveRadiusUserList(
            String username,
            String domain,
            String tariffCode,
            Boolean deactivated,
            Integer count,
            Integer page,
            String orderBy,
            String orderType,
            String... attributeName) {

        INbiRequest request = new NbiRequestImpl();
        if (username != null && !username.isEmpty()) {
            request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        }
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        request.setParam(INbiRequest.NbiRequestKey.FLAG, deactivated);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attributeName);
        // Only this older list method sets SHOW_TARIFFS, and always to true.
        // RetrieveRadiusUserListV2 uses the same commander without it and adds ATTR_FILTER
        // instead, so the two versions can return differently shaped results.
        request.setParam(INbiRequest.NbiRequestKey.SHOW_TARIFFS, true);

        return service.handle(RetrieveRadiusUserListCommander.class, request);
    }

    /**
     * Запрос списка RADIUS пользователей с последним обновлением информации
     *
     * @param domain Домен пользователя
     * @param date Дата
     * @param count Количество записей на странице
     * @param page Номер страницы
     * @return NbiCodeLightRadiusUserResponse
     * @see NbiCodeLightRadiusUserResponse
     * @see RetrieveLastRadiusUserListCommander
     */
    public NbiCodeLightRadiusUserResponse RetrieveLastRadiusUserList(
            String domain,
            String date,
            Integer count,
            Integer page
    ) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        // The date shares the TIME key with the temporary deactivation stop time and is likewise
        // not parsed here.
        request.setParam(INbiRequest.NbiRequestKey.TIME, date);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);

        return service
                .handle(RetrieveLastRadiusUserListCommander.class, request);
    }

    /**
     * Запрос списка последних обновленных RADIUS пользователей по категориям
     *
     * @param domain Домен пользователя
     * @param date Дата
     * @param count Количество записей на странице
     * @param page Номер страницы
     * @param category Категория RadiusUser
     * @param notcat негативный флаг на категорию
     * @return NbiCodeLightRadiusUserResponse - сокращенное состояние текущего
     * RADIUS пользователя
     */
    public NbiCodeLightRadiusUserResponse RetrieveLastRadiusUserListByCategory(
            String domain,
            String date,
            Integer count,
            Integer page,
            String category,
            Integer notcat
    ) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.TIME, date);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.CATEGORY, category);
        // The notcat flag is carried under the PRIORITY key; there is no separate key for it.
        request.setParam(INbiRequest.NbiRequestKey.PRIORITY, notcat);

        return service.handle(RetrieveLastRadiusUserListByCategoryCommander.class, request);
    }

    /**
     * Создание нового тарифа
     *
     * @param name Имя тарифа
     * @param code Код тарифа
     * @param domain Домен тарифа
     * @param descr Описание тарифа
     * @param attribute Набор упаковываемых в сервис значений атрибутов
     * @return NbiResponse
     * @see NbiResponse
     * @see CreateTariffCommander
     */
    public NbiResponse CreateTariff(
            String name,
            String code,
            String domain,
            String descr,
            NbiAttr... attribute) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.CODE, code);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.DESCR, descr);
        // The NbiAttr array is stored as given, without CommonUtils.parseRadiusAttr, unlike the
        // user create and edit methods.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attribute);

        return service.handle(CreateTariffCommander.class, request);
    }

    /**
     * Редактирование тарифа
     *
     * @param code Код тарифа
     * @param newName Новое имя тарифа
     * @param newCode Новый код тарифа
     * @param newDomain Новый домен тарифа
     * @param newDescr Новое описание тарифа
     * @param attribute Набор упаковываемых в сервис значений атрибутов
     * @return NbiResponse
     * @see NbiResponse
     * @see EditTariffCommander
     */
    public NbiResponse EditTariff(
            String code,
            String newName,
            String newCode,
            String newDomain,
            String newDescr,
            NbiAttr... attribute) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NEW_NAME, newName);
        // CODE selects the existing tariff; the replacement code goes under NEW_CODE. Keys are set
        // in a different order from the parameters, so match them by name, not position.
        request.setParam(INbiRequest.NbiRequestKey.CODE, code);
        request.setParam(INbiRequest.NbiRequestKey.NEW_DOMAIN, newDomain);
        request.setParam(INbiRequest.NbiRequestKey.NEW_DESCR, newDescr);
        request.setParam(INbiRequest.NbiRequestKey.NEW_CODE, newCode);
        // As in CreateTariff, the attribute array is passed without parsing.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attribute);

        return service.handle(EditTariffCommander.class, request);
    }

    /**
     * Удаление тарифа
     *
     * @param code код тарифа
     * @return NbiResponse
     * @see NbiResponse
     * @see RemoveTariffCommander
     */
    public NbiResponse RemoveTariff(String code) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.CODE, code);

        return service.handle(RemoveTariffCommander.class, request);
    }

    /**
     * Получение списка атрибутов для тарифов.
     *
     * @return NbiCodeEntryDescrResponse
     * @see NbiCodeEntryDescrResponse
     * @see RetrieveTariffAttrListCommander
     */
    public NbiCodeEntryDescrResponse RetrieveTariffAttrList() {

        // No parameters are needed, so no request object is built.
        return service.handle(RetrieveTariffAttrListCommander.class, null);
    }

    /**
     * Получение списка атрибутов для тарифов (расширенная поддержка).
     *
     * @param locale Язык
     * @return NbiTariffAttrListResponse
     * @see NbiTariffAttrListResponse
     * @see RetrieveTariffFullAttrListCommander
     */
    public NbiTariffAttrListResponse RetrieveTariffFullAttrList(
            String locale) {

        INbiRequest request = new NbiRequestImpl();
        // The locale is passed as given; a null locale is stored the same way.
        request.setParam(INbiRequest.NbiRequestKey.LOCALE, locale);

        return service.handle(RetrieveTariffFullAttrListCommander.class, request);
    }

    /**
     * With no attributes, the varargs parameter arrives as an empty array. It is null only if a
     * caller passes null explicitly.
     */
    public NbiCodeTariffResponse RetrieveTariffList(final String tariffName, final String tariffCode,
        final String tariffDomain, final NbiAttr... tariffAttr) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.NAME, tariffName);
        request.setParam(NbiRequestKey.CODE, tariffCode);
        request.setParam(NbiRequestKey.DOMAIN, tariffDomain);
        request.setParam(NbiRequestKey.ATTR_LIST, tariffAttr);
        // COUNT_USERS is pinned to FALSE, so callers cannot ask this list for user counts.
        request.setParam(NbiRequestKey.COUNT_USERS, Boolean.FALSE);
        return service.handle(RetrieveRadiusTariffListCommanderV1.class, request);
    }

    /**
     * The caller's hash and attributes go to the cached commander unchanged, with COUNT_USERS
     * fixed to FALSE.
     */
    public NbiCodeTariffHashReponse RetrieveTariffListCached(final Integer hash, final NbiAttr... tariffAttr) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.HASH, hash);
        request.setParam(NbiRequestKey.ATTR_LIST, tariffAttr);
        request.setParam(NbiRequestKey.COUNT_USERS, Boolean.FALSE);
        return service.handle(RetrieveRadiusTariffCachedCommander.class, request);
    }

    public NbiCodeTariffIncludeBrasResponse RetrieveTariffListV2(final String tariffName, final String tariffCode,
        final String tariffDomain, final NbiAttr... tariffAttr) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.NAME, tariffName);
        request.setParam(NbiRequestKey.CODE, tariffCode);
        request.setParam(NbiRequestKey.DOMAIN, tariffDomain);
        request.setParam(NbiRequestKey.ATTR_LIST, tariffAttr);
        request.setParam(NbiRequestKey.COUNT_USERS, Boolean.FALSE);
        return service.handle(RetrieveRadiusTariffListCommanderV2.class, request);
    }

    public NbiCodeTariffResponse RetrieveTariffListV3(final String tariffName, final String tariffCode,
        final String tariffDomain, final Integer count, final Integer page, final NbiAttr... tariffAttr) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.NAME, tariffName);
        request.setParam(NbiRequestKey.CODE, tariffCode);
        request.setParam(NbiRequestKey.DOMAIN, tariffDomain);
        request.setParam(NbiRequestKey.COUNT, count);
        request.setParam(NbiRequestKey.PAGE, page);
        request.setParam(NbiRequestKey.ATTR_LIST, tariffAttr);
        // COUNT_USERS is never set here, while V1 and V2 set it to FALSE. Paging uses COUNT and
        // PAGE.
        return service.handle(RetrieveRadiusTariffListCommanderV3.class, request);
    }

    /**
     * Поиск тарифов
     * @param tariffName название тарифа
     * @param tariffCode код тарифа
     * @param tariffDomain домен
     * @param count число возвращаемых записей
     * @param page номер страницы
     * @param tariffAttr свойство тарифа
     */
    public NbiCodeTariffWithPortalsResponse RetrieveTariffListV4(final String tariffName, final String tariffCode,
        final String tariffDomain, final Integer count, final Integer page, final NbiAttr... tariffAttr) {
        // Takes the same keys as V3 and differs only in its commander and response type.
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.NAME, tariffName);
        request.setParam(NbiRequestKey.CODE, tariffCode);
        request.setParam(NbiRequestKey.DOMAIN, tariffDomain);
        request.setParam(NbiRequestKey.COUNT, count);
        request.setParam(NbiRequestKey.PAGE, page);
        request.setParam(NbiRequestKey.ATTR_LIST, tariffAttr);
        return service.handle(RetrieveRadiusTariffListCommanderV4.class, request);
    }

    /**
     * Поиск тарифов по порталу и доменам
     * @param portal портал
     * @param domains домены
     */
    public NbiCodeTariffExtendedResponse RetrieveTariffListV5(final String portal, final String[] domains) {
        // Filters by portal and a domain array under DOMAINS, not the single DOMAIN key, with
        // COUNT_USERS fixed to FALSE.
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.PORTAL, portal);
        request.setParam(NbiRequestKey.DOMAINS, domains);
        request.setParam(NbiRequestKey.COUNT_USERS, Boolean.FALSE);
        return service.handle(RetrieveRadiusTariffListCommanderV5.class, request);
    }

    /**
     * Поиск тарифного плана по коду
     * @param tariffCode код тарифного плана
     */
    public NbiCodeSingleTariffResponse RetrieveTariff(final String tariffCode) {
        // appendParam returns the request, so the chain builds it inline. COUNT_USERS is fixed to
        // FALSE here as well.
        return service.handle(RetrieveTariffCommanderV1.class,
            new NbiRequestImpl().appendParam(NbiRequestKey.CODE, tariffCode).appendParam(NbiRequestKey.COUNT_USERS,
                Boolean.FALSE));
    }

    /**
     * Поиск тарифного плана по коду. В поиске учитываются настройки BRAS
     * @param tariffCode код тарифного плана
     */
    public NbiCodeSingleTariffWithBrasResponse RetrieveTariffWithBrasParams(final String tariffCode) {
        // Same request as RetrieveTariff. Only the commander differs.
        return service.handle(RetrieveTariffCommanderV2.class,
            new NbiRequestImpl().appendParam(NbiRequestKey.CODE, tariffCode).appendParam(NbiRequestKey.COUNT_USERS,
                Boolean.FALSE));
    }

    public NbiCodeTariffWithBrasHashResponse GetFullTariffsPartition(final int skip, final int count) {
        // The constructor seeds SKIP and COUNT is added after it, so both keys are always set. The
        // ints are boxed, so neither value can be null.
        final INbiRequest request = new NbiRequestImpl(NbiRequestKey.SKIP, skip);
        request.setParam(NbiRequestKey.COUNT, count);
        return service.handle(GetFullTariffsPartitionCmd.class, request);
    }

    public NbiCodeResponse GetCurrentTariffsHash() {
        return service.handle(GetCurrentTariffsHashCmd.class, new NbiRequestImpl());
    }

    /**
     * This lookup pages with SKIP and COUNT, not PAGE like V3 and V4. Both are primitive ints, so
     * they are always present and never null, 0 included. COUNT_USERS is not set here, unlike the
     * V1 and V2 lists.
     */
    public NbiCodeTariffWithPortalsResponse RetrieveRadiusTariffListByType(final String tariffName,
        final String tariffDomain, final String tariffType, final int skip, final int count) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.COUNT, count);
        request.setParam(NbiRequestKey.SKIP, skip);
        request.setParam(NbiRequestKey.NAME, tariffName);
        request.setParam(NbiRequestKey.DOMAIN, tariffDomain);
        request.setParam(NbiRequestKey.TYPE, tariffType);
        return service.handle(RetrieveRadiusTariffListByTypeCmd.class, request);
    }

    /**
     * Unlike the other tariff lists, COUNT_USERS comes from the caller and is passed on as given,
     * null included. Paging uses SKIP and COUNT, and ORDER_BY and ORDER_TYPE are passed through
     * unchecked.
     */
    public NbiCodeTariffWithPortalsResponse RetrieveRadiusTariffListFreeSearch(final String filter,
        final String[] domains, final String tariffType, final Boolean countUsers, final Integer count,
        final Integer skip, final String orderBy, final String orderType) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.FLEX_FILTER, filter);
        request.setParam(NbiRequestKey.DOMAINS, domains);
        request.setParam(NbiRequestKey.TYPE, tariffType);
        request.setParam(NbiRequestKey.COUNT, count);
        request.setParam(NbiRequestKey.SKIP, skip);
        request.setParam(NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(NbiRequestKey.ORDER_TYPE, orderType);
        request.setParam(NbiRequestKey.COUNT_USERS, countUsers);
        return service.handle(RetrieveRadiusTariffListFreeFilterCmd.class, request);
    }

    /**
     * Takes the same PORTAL and DOMAINS keys as V5 but never sets COUNT_USERS.
     */
    public NbiCodeTariffIncludeBrasResponse RetrieveRadiusTariffListForPortal(final String portalName,
        final String[] domains) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.PORTAL, portalName);
        request.setParam(NbiRequestKey.DOMAINS, domains);
        return service.handle(RetrieveRadiusTariffListForPortalCmd.class, request);
    }

    public NbiResponse InvalidatePortalDatabaseCache() {
        // This passes null, not an empty request, so the commander gets no request object at all.
        // GetCurrentTariffsHash passes an empty request instead, and the two are not
        // interchangeable without checking the commander.
        return service.handle(InvalidateCacheCommander.class, null);
    }

    public NbiCodeServicesHashResponse RetrieveBRASServiceListCached(final Integer hash) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.HASH, hash);
        return service.handle(RetrieveServiceListCachedCommander.class, request);
    }

    /**
     * The user goes in as one NbiNameDomain under USER, and the tariff code goes under CODE.
     */
    public NbiResponse SetTariffForRadiusUser(final NbiNameDomain user, final String tariffCode) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.USER, user);
        request.setParam(NbiRequestKey.CODE, tariffCode);
        return service.handle(AddRadiusUserGroupCommander.class, request);
    }

    /**
     * Removal takes the name and domain as separate strings under USER_NAME and DOMAIN, not the
     * USER object that SetTariffForRadiusUser uses.
     */
    public NbiResponse RemoveRadiusUserTariff(final String username, final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.USER_NAME, username);
        request.setParam(NbiRequestKey.DOMAIN, domain);
        return service.handle(RemoveRadiusUserGroupCommander.class, request);
    }

    public NbiCodeAcctResponse RetrieveRadiusAcctData(final String username, final String domain, final String userMac,
        final String nasIp, final Calendar workTime, final String nasDomain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.USER_NAME, username);
        if (username != null && !username.isEmpty()) {
            request.setParam(NbiRequestKey.USER_NAME, username);
        }
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.MAC, userMac);
        if (userMac != null && !userMac.isEmpty()) {
            request.setParam(NbiRequestKey.MAC, userMac);
        }
        request.setParam(NbiRequestKey.IP, nasIp);
        if (nasIp != null && !nasIp.isEmpty()) {
            request.setParam(NbiRequestKey.IP, nasIp);
        }
        request.setParam(NbiRequestKey.TIME, workTime);
        // The NAS domain has its own key, apart from the user's DOMAIN.
        request.setParam(NbiRequestKey.NAS_DOMAIN, nasDomain);
        return service.handle(RetrieveRadiusAcctDataCommander.class, request);
    }

    public NbiCodeAcctResponse RetrieveRadiusUserAcctData(final String userIp, final Calendar timeStart,
        final Calendar timeEnd) {
        final INbiRequest request = new NbiRequestImpl();
        // Here IP carries the user's address, not a NAS address.
        request.setParam(NbiRequestKey.IP, userIp);
        request.setParam(NbiRequestKey.TIME_START, timeStart);
        request.setParam(NbiRequestKey.TIME_END, timeEnd);
        return service.handle(RetrieveRadiusUserAcctDataCommander.class, request);
    }

    public NbiCodeAcctSummaryResponse RetrieveRadiusUserAcctData2(final String username, final String nasIp,
        final String domain, final Calendar timeStart, final Calendar timeEnd, final Integer count, final Integer page,
        final String orderBy, final String orderType) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.USER_NAME, username);
        // The NAS address goes under NAS_FILTER, not IP as in the other accounting calls.
        request.setParam(NbiRequestKey.NAS_FILTER, nasIp);
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.TIME_START, timeStart);
        request.setParam(NbiRequestKey.TIME_END, timeEnd);
        request.setParam(NbiRequestKey.COUNT, count);
        request.setParam(NbiRequestKey.PAGE, page);
        request.setParam(NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(NbiRequestKey.ORDER_TYPE, orderType);
        return service.handle(RetrieveRadiusUserAcctDataCommander2.class, request);
    }

    public NbiResponse CreateNas(final String ip, final String name, final String domain, final String secret,
        final String descr) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.IP, ip);
        request.setParam(NbiRequestKey.NAME, name);
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.SECRET, secret);
        request.setParam(NbiRequestKey.DESCR, descr);
        return service.handle(CreateNasCommander.class, request);
    }

    public NbiResponse RemoveNas(final String ip) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.IP, ip);
        return service.handle(RemoveNasCommander.class, request);
    }

    /**
     * Uses exactly the same keys as CreateNas. Only the commander decides whether an entry is
     * created or edited.
     */
    public NbiResponse EditNas(final String ip, final String name, final String domain, final String secret,
        final String descr) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.IP, ip);
        request.setParam(NbiRequestKey.NAME, name);
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.SECRET, secret);
        request.setParam(NbiRequestKey.DESCR, descr);
        return service.handle(EditNasCommander.class, request);
    }

    /**
     * The current address goes under IP and the new one under NAS_IP. Swapping the two keys would
     * reverse the edit.
     */
    public NbiResponse EditNasIp(final String ip, final String newIp) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.IP, ip);
        request.setParam(NbiRequestKey.NAS_IP, newIp);
        return service.handle(EditNasIpCommander.class, request);
    }

    /**
     * NAS parameters reuse the ATTR_LIST key that the tariff lists use for NbiAttr arrays, so the
     * element type depends on the commander.
     */
    public NbiResponse SetNasProps(final String ip, final NbiParameter[] param) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.IP, ip);
        request.setParam(NbiRequestKey.ATTR_LIST, param);
        return service.handle(SetNasPropsCommander.class, request);
    }

    public NbiCodeNasResponse RetrieveNasList(final String search) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.SEARCH, search);
        return service.handle(RetrieveNasListCommander.class, request);
    }

    /**
     * The free-text SEARCH and the per-field filters travel together in one request, with paging
     * by COUNT and PAGE.
     */
    public NbiCodeNasResponse RetrieveNasList2(final String search, final Integer count, final Integer page,
        final String orderBy, final String orderType, final String ip, final String domain, final String descr,
        final String name) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.SEARCH, search);
        request.setParam(NbiRequestKey.COUNT, count);
        request.setParam(NbiRequestKey.PAGE, page);
        request.setParam(NbiRequestKey.IP, ip);
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.DESCR, descr);
        request.setParam(NbiRequestKey.NAME, name);
        request.setParam(NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(NbiRequestKey.ORDER_TYPE, orderType);
        return service.handle(RetrieveNasListWithPagesCommander.class, request);
    }

    public NbiCodeNameResponse RetrieveProfileList(final String search) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.SEARCH, search);
        return service.handle(RetrieveProfileListCommander.class, request);
    }

    /**
     * The profile name travels under NAME, the same key the tariff and NAS calls use for names.
     */
    public NbiResponse SetProfileByIp(final String ip, final String profile) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.IP, ip);
        request.setParam(NbiRequestKey.NAME, profile);
        return service.handle(SetProfileByIpCommander.class, request);
    }

    public NbiResponse SetProfileByMac(final String mac, final String profile) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.MAC, mac);
        request.setParam(NbiRequestKey.NAME, profile);
        return service.handle(SetProfileByMacCommander.class, request);
    }

    public NbiResponse SetProfileByDomain(final String domain, final String profile) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.NAME, profile);
        return service.handle(SetProfileByDomainCommander.class, request);
    }

    public NbiCodeNameResponse RetrievePolicyMapList(final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrievePolicyListCommander.class, request);
    }

    public NbiCodeEntryDescrResponse RetrieveSSIDAttrList() {
        // As with cache invalidation, the request passed here is null, not an empty request.
        return service.handle(RetrieveSSIDAttrListCommander.class, null);
    }


    /**
     * Create SSID.
     *
     * @param name   the name of the SSID.
     * @param domain the SSID domain.
     * @param descr  the description SSID.
     * @param params the SSID parameters.
     * @return the response of result create SSID.
     */
    public NbiResponse CreateSSID(String name, String domain, String descr, NbiParameter... params) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DESCR, descr);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        List<Map<INbiRequest.NbiRequestKey, String>> attrCol
            = new ArrayList<Map<INbiRequest.NbiRequestKey, String>>();
        // A null varargs array still yields an empty ATTR_LIST below, so the key is always
        // present. A null element inside the array throws NullPointerException at getName.
        if (params != null) {
            // Each parameter becomes its own map, keeping input order and repeated names. For
            // example, ("vlan","10"), ("vlan","20") gives [{NAME=vlan, VALUE=10}, {NAME=vlan,
            // VALUE=20}]. The NAME key inside these maps is separate from the request's top-level
            // NAME, which holds the SSID name.
            for (NbiParameter attr : params) {
                Map<INbiRequest.NbiRequestKey, String> attrPars
                    = new HashMap<INbiRequest.NbiRequestKey, String>();
                attrPars.put(INbiRequest.NbiRequestKey.NAME, attr.getName());
                attrPars.put(INbiRequest.NbiRequestKey.VALUE, attr.getValue());
                attrCol.add(attrPars);
            }
        }
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attrCol);
        return service.handle(CreateSsidCommander.class, request);
    }


    /**
     * Edit SSID.
     *
     * @param name   the name of the SSID.
     * @param domain the SSID domain.
     * @param descr  the description SSID.
     * @param params the SSID parameters.
     * @return the response of result edit SSID.
     */
    public NbiResponse EditSSID(String name, String domain, String descr, NbiParameter... params) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DESCR, descr);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        List<Map<INbiRequest.NbiRequestKey, String>> attrCol
            = new ArrayList<Map<INbiRequest.NbiRequestKey, String>>();
        // Same conversion as CreateSSID: null varargs gives an empty list, and a null element
        // throws NullPointerException.
        if (params != null) {
            for (NbiParameter attr : params) {
                Map<INbiRequest.NbiRequestKey, String> attrPars
                    = new HashMap<INbiRequest.NbiRequestKey, String>();
                attrPars.put(INbiRequest.NbiRequestKey.NAME, attr.getName());
                attrPars.put(INbiRequest.NbiRequestKey.VALUE, attr.getValue());
                attrCol.add(attrPars);
            }
        }
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attrCol);
        return service.handle(EditSsidCommander.class, request);
    }


    /**
     * Edit SSID and its name.
     *
     * @param name    the name of the SSID.
     * @param newName the new name of the SSID.
     * @param domain  the SSID domain.
     * @param descr   the description SSID.
     * @param params  the SSID parameters.
     * @return the response of result edit SSID.
     */
    public NbiResponse EditSSIDAndName(String name, String newName, String domain, String descr, NbiParameter... params) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.NEW_NAME, newName);
        request.setParam(INbiRequest.NbiRequestKey.DESCR, descr);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        List<Map<INbiRequest.NbiRequestKey, String>> attrCol
            = new ArrayList<Map<INbiRequest.NbiRequestKey, String>>();
        // Same conversion as CreateSSID: null varargs gives an empty list, and a null element
        // throws NullPointerException.
        if (params != null) {
            for (NbiParameter attr : params) {
                Map<INbiRequest.NbiRequestKey, String> attrPars
                    = new HashMap<INbiRequest.NbiRequestKey, String>();
                attrPars.put(INbiRequest.NbiRequestKey.NAME, attr.getName());
                attrPars.put(INbiRequest.NbiRequestKey.VALUE, attr.getValue());
                attrCol.add(attrPars);
            }
        }
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attrCol);
        // Goes to the same commander as EditSSID. Only the extra NEW_NAME key makes this a rename
        // as well as an edit.
        return service.handle(EditSsidCommander.class, request);
    }


    /**
     * Remove SSID.
     *
     * @param name   the name of the SSID.
     * @param domain the SSID domain.
     * @return the response of result remove SSID.
     */
    public NbiResponse RemoveSSID(String name, String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RemoveSsidCommander.class, request);
    }


    /**
     * Retrieve SSID.
     *
     * @param name   the name of the SSID.
     * @param domain the SSID domain.
     * @return the response of SSID info or error.
     */
    public NbiCodeSsidResponse RetrieveSSID(String name, String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveSsidCommander.class, request);
    }


    /**
     * Retrieve list SSID.
     *
     * @param params additional SSID filter params
     * @return the response of SSID list or error.
     */
    public NbiCodeNameDomainResponse RetrieveSSIDList(NbiParameter[] params) {
        INbiRequest request = new NbiRequestImpl();
        List<Map<INbiRequest.NbiRequestKey, String>> attrCol
            = new ArrayList<Map<INbiRequest.NbiRequestKey, String>>();
        // Same conversion as CreateSSID. With no filters the request carries an empty list rather
        // than no ATTR_LIST key.
        if (params != null) {
            for (NbiParameter attr : params) {
                Map<INbiRequest.NbiRequestKey, String> attrPars
                    = new HashMap<INbiRequest.NbiRequestKey, String>();
                attrPars.put(INbiRequest.NbiRequestKey.NAME, attr.getName());
                attrPars.put(INbiRequest.NbiRequestKey.VALUE, attr.getValue());
                attrCol.add(attrPars);
            }
        }
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attrCol);
        return service.handle(RetrieveSsidListCommander.class, request);
    }


    /**
     * Retrieve list SSID.
     *
     * @param domain domain for search SSID
     * @return the response of SSID list or error.
     */
    public NbiCodeNameDomainResponse RetrieveSSIDListByDomain(String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveSSIDListByDomainCommander.class, request);
    }


    /**
     * Retrieve list SSID V2.
     *
     * @param name      ssid name filter
     * @param domain    ssid ssidDomain filter
     * @param count     records in response
     * @param page      current number page
     * @param orderBy   field for sort out list
     * @param orderType asc or desc
     * @return the response of SSID list or error.
     */
    public NbiSsidArrayResponse RetrieveSSIDListV2(String name, String domain, Integer count, Integer page, String orderBy, String orderType) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        // COUNT and PAGE are boxed Integers and are set even when null. Every filter and sort key
        // is always present in the request, with a null value when the caller omits it.
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);
        return service.handle(RetrieveSSIDListV2Commander.class, request);
    }


    /**
     * Retrieve list SSID V3.
     *
     * @param skip   number items from the start
     * @param count  records in response
     * @param params additional SSID filter params
     * @return the response of SSID list or error.
     */
    public NbiNameDomainTotalResponse RetrieveSSIDListV3(Integer skip, Integer count, NbiParameter[] params) {
        INbiRequest request = new NbiRequestImpl();
        Properties properties = new Properties();
        if (params != null) {
            for (NbiParameter attr : params) {
                // For parameters ("a","1"), ("a","2") the request ends up with only a=2.
                properties.setProperty(attr.getName(), attr.getValue());
            }
        }
        // ATTR_LIST here holds a Properties object, not the list of name/value maps built by
        // RetrieveSSIDList, so the commander has to read a different shape. Properties is a
        // Hashtable: a repeated parameter name keeps only its last value, input order is lost, and
        // a null name or value throws NullPointerException.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, properties);

        // SKIP and COUNT are boxed and may be null. They are stored unchanged, with no range check
        // here.
        request.setParam(INbiRequest.NbiRequestKey.SKIP, skip);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);

        return service.handle(RetrieveSSIDListV3Commander.class, request);
    }


    @Deprecated
    public NbiCodeResponse SetSSIDByIp(String nasIp, String ssidName, String ssidDomain) {
        // The arguments are ignored and the service is never called. Every call returns
        // OBSOLETE_AND_NOT_SUPPORTED with that code's default message.
        return new NbiCodeResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }


    /**
     * Set SSID by NAS Mac.
     *
     * @param nasMac     the Mac address of the NAS to which you need to set SSID.
     * @param ssidName   the name of the SSID.
     * @param ssidDomain the domain of the SSID.
     * @return the response of result set SSID or error code.
     */
    public NbiCodeAsyncTasksResponse SetSSIDByMac(String nasMac, String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        // The NAS MAC goes under MAC, and the SSID's name and domain go under NAME and DOMAIN.
        request.setParam(INbiRequest.NbiRequestKey.MAC, nasMac);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        return service.handle(SetSSIDByMacCommander.class, request);
    }

    /**
     * Sync SSID
     *
     * @param ssidName   the name of the SSID.
     * @param ssidDomain the domain of the SSID.
     * @param nasKey     the NAS key
     * @return the response of result set SSID or error code.
     */
    public NbiTaskIdListResponse SyncSSID(String ssidName, String ssidDomain, String nasKey) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        // NAS_KEY is set even when null.
        request.setParam(INbiRequest.NbiRequestKey.NAS_KEY, nasKey);
        return service.handle(SyncSsidCommander.class, request);
    }

    /**
     * Sync SSID after edit
     *
     * @param ssidName   the name of the SSID.
     * @param ssidDomain the domain of the SSID.
     * @param nasKey     the NAS key
     * @param oldName    the old name of the SSID.
     * @return the response of result set SSID or error code.
     */
    public NbiTaskIdListResponse SyncSSIDAfterEdit(String ssidName, String ssidDomain,
                                                   String nasKey, String oldName) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAS_KEY, nasKey);
        request.setParam(INbiRequest.NbiRequestKey.OLD_NAME, oldName);
        // Goes to the same commander as SyncSSID. Only the extra OLD_NAME key marks the sync as
        // following a rename.
        return service.handle(SyncSsidCommander.class, request);
    }

    /**
     * Sets the same three keys as SyncSSID but sends them to DesyncSsidCommander, so callers of
     * the two differ only in the commander they reach.
     */
    public NbiTaskIdListResponse DesyncSSID(String ssidName, String ssidDomain, String nasKey) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAS_KEY, nasKey);
        return service.handle(DesyncSsidCommander.class, request);
    }


    /**
     * Set SSID by NAS domain.
     *
     * @param nasDomain  name of domain, which contain NAS
     * @param ssidName   the name of the SSID.
     * @param ssidDomain the domain of the SSID.
     * @return the response of result set SSID or error code.
     */
    public NbiCodeAsyncTasksResponse SetSSIDByDomain(String nasDomain, String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        // The SSID's own domain goes under DOMAIN and the NAS domain under NAS_DOMAIN, although
        // the parameter list puts nasDomain first. Swapping either pair silently targets the wrong
        // domain.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.NAS_DOMAIN, nasDomain);
        return service.handle(SetSsidByDomainCommander.class, request);
    }


    /**
     * Remove SSID by Ip
     *
     * @param nasIp      the NAS IP
     * @param ssidName   the name of the SSID.
     * @param ssidDomain the domain of the SSID.
     * @return the response of result remove SSID.
     */
    public NbiResponse RemoveSSIDByIp(String nasIp, String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.IP, nasIp);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        // Unlike the other methods, this passes the operation name as a string to the
        // three-argument handle overload. The string is written out by hand, so renaming the
        // method does not change it.
        return service.handle("RemoveSSIDByIp", RemoveSsidByIpCommander.class, request);
    }


    /**
     * Remove SSID by NAS Mac.
     *
     * @param nasMac     the NAS Mac
     * @param ssidName   the name of the SSID.
     * @param ssidDomain the domain of the SSID.
     * @return the response of result remove SSID.
     */
    public NbiResponse RemoveSSIDByMac(String nasMac, String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.MAC, nasMac);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        // Passes a hand-written operation name to the three-argument handle overload, the same way
        // RemoveSSIDByIp does.
        return service.handle("RemoveSSIDByMac", RemoveSsidByMacCommander.class, request);
    }


    /**
     * Remove SSID by NAS domain.
     *
     * @param nasDomain  name of domain, which contain NAS
     * @param ssidName   the name of the SSID.
     * @param ssidDomain the domain of the SSID.
     * @return the response of result remove SSID.
     */
    public NbiResponse RemoveSSIDByDomain(String nasDomain, String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        // Same key mapping as SetSSIDByDomain: ssidDomain goes to DOMAIN and nasDomain to
        // NAS_DOMAIN.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.NAS_DOMAIN, nasDomain);
        return service.handle(RemoveSsidByDomainCommander.class, request);
    }


    /**
     * Get access points domains list by ssid name and ssid domain
     */
    public NbiCodeNameResponse GetAPDomainListBySSID(String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        return service.handle(GetAPDomainListBySSIDCommander.class, request);
    }


    /**
     * Get domains which fit to filter parameters
     *
     * @param params filter parameters
     * @return the response of domain list or error code.
     */
    public NbiCodeNameResponse GetDomainsByParams(NbiParameterArray params) {
        INbiRequest request = new NbiRequestImpl();
        // The NbiParameterArray is stored as given, without building a list or Properties, and it
        // may be null.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, params);
        return service.handle(GetDomainsByParamsCommander.class, request);
    }


    @Deprecated
    public NbiResponse RenameSSID(String currName, String newName, String domain) {
        // The arguments are ignored and the service is never called. The result is always
        // OBSOLETE_AND_NOT_SUPPORTED.
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }


    /**
     * Retrieve SSID list by NAS.
     *
     * @param ssidDomain name of domain of SSID
     * @param nasIp      IP NAS
     * @param nasMac     MAC NAS
     * @return the response of SSID list or error code.
     */
    public NbiCodeNameDomainResponse RetrieveSSIDListByNas(String ssidDomain, String nasIp, String nasMac) {
        INbiRequest request = new NbiRequestImpl();
        // All three keys are set even when null, so the commander sees which of IP and MAC was
        // left out.
        request.setParam(INbiRequest.NbiRequestKey.IP, nasIp);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        request.setParam(INbiRequest.NbiRequestKey.MAC, nasMac);
        return service.handle(RetrieveSsidListByNasCommander.class, request);
    }


    /**
     * Get user list which assign current SSID.
     *
     * @param ssidName   current SSID
     * @param ssidDomain domain of current SSID
     * @return the response of result user list or error code.
     */
    public NbiCodeNameDomainResponse RetrieveUserListBySSID(String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        return service.handle(RetrieveUserListBySsidCommander.class, request);
    }


    /**
     * Get NAS list which assign current SSID.
     *
     * @param nasDomain  name of domain, which contain NAS
     * @param ssidName   current SSID
     * @param ssidDomain domain of current SSID
     * @return the response of result NAS list or error code.
     */
    public NbiCodeNasResponse RetrieveNasListBySSID(String nasDomain, String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        // nasDomain goes under NAS_DOMAIN, so it is not confused with the SSID domain under
        // DOMAIN.
        request.setParam(INbiRequest.NbiRequestKey.NAS_DOMAIN, nasDomain);
        return service.handle(RetrieveNasListBySsidCommander.class, request);
    }


    /**
     * Order create new initial rule.
     *
     * @param ruleName   name of initial rule.
     * @param ruleDomain domain of initial rule.
     * @param deviceType type of device/NAS which connect to this rule.
     * @param descr      description
     * @param parameter  parameters of rule
     * @return the response of result made initial rule.
     */
    public NbiResponse CreateInitRule(String ruleName,
                                      String ruleDomain,
                                      String deviceType,
                                      String descr,
                                      NbiParameter... parameter) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, ruleName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ruleDomain);
        request.setParam(INbiRequest.NbiRequestKey.DESCR, descr);
        // The device type goes under TYPE, next to the rule's name and domain.
        request.setParam(INbiRequest.NbiRequestKey.TYPE, deviceType);
        // The varargs array is stored as is and is not converted to name/value maps as in
        // CreateSSID. A call with no parameters stores an empty array, while an explicit null
        // stores null.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, parameter);
        return service.handle(CreateTechnicalProfileCommander.class, request);
    }


    /**
     * Order remove initial rule.
     *
     * @param ruleName   name of initial rule.
     * @param ruleDomain domain of initial rule.
     * @param deviceType type of device/NAS which connect to this rule.
     * @return the response of result removed initial rule.
     */
    public NbiResponse RemoveInitRule(String ruleName,
                                      String ruleDomain,
                                      String deviceType) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, ruleName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ruleDomain);
        request.setParam(INbiRequest.NbiRequestKey.TYPE, deviceType);
        return service.handle(RemoveTechnicalProfileCommander.class, request);
    }


    /**
     * Retrieve rule info.
     *
     * @param name       name of rule
     * @param domain     domain of rule
     * @param deviceType type of device
     * @return parameters of rule
     */
    public NbiCodeProfileResponse RetrieveRuleList(String name,
                                                   String domain,
                                                   String deviceType) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.TYPE, deviceType);
        return service.handle(RetrieveRulesListCommander.class, request);
    }


    /**
     * Create initial rule link.
     *
     * @param keys        deviceKey connection strings of device. Example:<br>
     *               <key>MAC</key><br>
     *               <key>mac=00.14.22.c2.35.4c</key><br>
     *               <key>IP=192.168.56.1</key><br>
     * @param ruleName   name of rule that should be linked to device
     * @param ruleDomain domain of rule that should be linked to device
     * @param nodeDomain device domain that should be linked to rule
     * @param deviceName default name of device, not necessarily
     * @param params     parameters of model, not necessarily
     * @return response of rule creation
     */
    public NbiCodeProfileLinkResponse CreateRuleLink(NbiKeyArray keys,
                                                     String ruleName,
                                                     String ruleDomain,
                                                     String nodeDomain,
                                                     String deviceName,
                                                     NbiParameter[] params) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.KEYS, keys);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ruleName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ruleDomain);
        request.setParam(INbiRequest.NbiRequestKey.NODE_DOMAIN, nodeDomain);
        // The device name is carried under NEW_NAME, because NAME already holds the rule name. The
        // node domain goes under NODE_DOMAIN, apart from the rule domain under DOMAIN.
        request.setParam(INbiRequest.NbiRequestKey.NEW_NAME, deviceName);
        // The raw array is stored, and it may be null, since the parameters are described as not
        // necessarily given.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, params);
        return service.handle(CreateProfileLinkCommander.class, request);
    }


    /**
     * Retrieve initial link parameter list.
     *
     * @return parameters of initial link
     */
    public NbiCodeParameterListResponse GetInitLinkParamList() {
        // The request carries no keys. The commander needs no input.
        INbiRequest request = new NbiRequestImpl();
        return service.handle(GetInitLinkParamListCommander.class, request);
    }


    /**
     * Remove initial link.
     *
     * @param keys deviceKey connection strings of device. Example:<br>
     *             <key>MAC</key><br>
     *             <key>mac=00.14.22.c2.35.4c</key><br>
     *             <key>IP=192.168.56.1</key><br>
     * @return response of removing initial link
     */
    public NbiResponse RemoveRuleLink(NbiKeyArray keys) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.KEYS, keys);
        return service.handle(RemoveRuleLinkCommander.class, request);
    }


    /**
     * Remove initial link.
     *
     * @param domain domain of removed links
     * @return response of removing initial link
     */
    public NbiResponse RemoveRuleLinkByRuleDomain(String domain) {
        INbiRequest request = new NbiRequestImpl();
        // The rule domain goes under DOMAIN. RemoveRuleLinkByNodeDomain uses the same key for a
        // device domain, so the commander class alone decides how it is read.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RemoveRuleLinkByDomain.class, request);
    }


    /**
     * Remove initial link.
     *
     * @param domain domain of removed devices
     * @return response of removing initial link
     */
    public NbiResponse RemoveRuleLinkByNodeDomain(String domain) {
        INbiRequest request = new NbiRequestImpl();
        // The node domain also goes under DOMAIN, not NODE_DOMAIN as in CreateRuleLink. Its
        // meaning depends on the commander class.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RemoveRuleLinkByNodeDomain.class, request);
    }


    /**
     * Retrieve initial link info.
     *
     * @param deviceKey connection strings of device. Example:<br>
     *             <key>MAC</key><br>
     *             <key>mac=00.14.22.c2.35.4c</key><br>
     *             <key>IP=192.168.56.1</key><br>
     * @param ruleName name of link rule
     * @param ruleDomain domain of link rule
     * @param nodeDomain domain of device
     * @return initial link info
     */
    public NbiCodeProfileLinkResponse RetrieveRuleLinkList(String deviceKey,
                                                           String ruleName,
                                                           String ruleDomain,
                                                           String nodeDomain) {
        INbiRequest request = new NbiRequestImpl();
        // KEYS holds a single String here, while CreateRuleLink and RemoveRuleLink store an
        // NbiKeyArray under the same key.
        request.setParam(INbiRequest.NbiRequestKey.KEYS, deviceKey);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ruleName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ruleDomain);
        request.setParam(INbiRequest.NbiRequestKey.NODE_DOMAIN, nodeDomain);
        return service.handle(RetrieveRuleLinkListCommander.class, request);
    }


    /**
     * Retrieve NAS initialization status
     *
     * @param mac MAC address of device.
     * @return initialization status
     */
    public NbiCodeResponse GetInitStatus(String mac) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.MAC, mac);
        return service.handle(GetInitStatusCommander.class, request);
    }


    /**
     * Retrieve ssid list by ui-redirect
     *
     * @param webPortal ui address
     * @return response
     */
    public NbiCodeNameDomainResponse RetrieveSSIDListByWebPortal(String webPortal) {
        INbiRequest request = new NbiRequestImpl();
        // The portal address travels under the NAME key.
        request.setParam(INbiRequest.NbiRequestKey.NAME, webPortal);
        return service.handle(RetrieveSSIDByWebPortalCommander.class, request);
    }

    public NbiCodeNameDomainResponse RetrieveSSIDListByWebPortal2(String webPortal) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, webPortal);
        // This is the only difference from RetrieveSSIDListByWebPortal. The flag is passed as the
        // string "true", not as a Boolean.
        request.setParam(INbiRequest.NbiRequestKey.NOERROR, "true");
        return service.handle(RetrieveSSIDByWebPortalCommander.class, request);
    }

    /**
     * Сгенерировать пользователей
     *
     * @param count             количество
     * @param domain            домен, к которому относится пользователь
     * @param nameLength        длина имени
     * @param passwordLength    длина пароля
     * @param passwordDigit     пароль состоит только из цифр
     * @param tariffCode        код тарифа
     * @param certificateSubjectInfo
     * @param attributes
     * @return
     */
    public NbiCodeRadiusUserGItemResponse GenerateRadiusUserNewV2(
            Integer count,
            String domain,
            Integer nameLength,
            Integer passwordLength,
            Boolean passwordDigit,
            String tariffCode,
            CertificateSubjectInfo certificateSubjectInfo,
            NbiAttr... attributes) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_LENGTH, nameLength);
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD_LENGTH, passwordLength);
        // PASSWORD_DIGIT is set only by the "New" variants; GenerateRadiusUserV2 and
        // GenerateRadiusUser leave this key absent from the request.
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD_DIGIT, passwordDigit);
        // The tariff code is carried under the generic CODE key.
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        request.setParam(INbiRequest.NbiRequestKey.CRT_SUBJ_INFO, certificateSubjectInfo);
        // With no attributes given, varargs hands parseRadiusAttr an empty array, not null.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, CommonUtils.parseRadiusAttr(attributes));

        return service.handle(GenerateRadiusUserCommanderV2.class, request);
    }

    /**
     * Сгенерировать пользователей
     *
     * @param count             количество
     * @param domain            домен, к которому относится пользователь
     * @param nameLength        длина имени
     * @param passwordLength    длина пароля
     * @param passwordDigit     пароль состоит только из цифр
     * @param tariffCode        код тарифа
     * @param tlsCrtData
     * @param attributes
     * @return
     */
    @Deprecated
    public NbiCodeRadiusUserGItemResponse GenerateRadiusUserNew(
            Integer count,
            String domain,
            Integer nameLength,
            Integer passwordLength,
            Boolean passwordDigit,
            String tariffCode,
            TlsCrtData tlsCrtData,
            NbiAttr... attributes) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_LENGTH, nameLength);
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD_LENGTH, passwordLength);
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD_DIGIT, passwordDigit);
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        // Deprecated path: the certificate goes under TLS_CRT_DATA and the request goes to the
        // older commander, never the V2 one.
        request.setParam(INbiRequest.NbiRequestKey.TLS_CRT_DATA, tlsCrtData);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, CommonUtils.parseRadiusAttr(attributes));

        return service.handle(GenerateRadiusUserCommander.class, request);
    }

    /**
     * Сгенерировать пользователей
     *
     * @param count             количество
     * @param domain            домен, к которому относится пользователь
     * @param nameLength        длина имени
     * @param passwordLength    длина пароля
     * @param tariffCode        код тарифа
     * @param certificateSubjectInfo
     * @param attributes
     * @return
     */
    public NbiCodeRadiusUserGItemResponse GenerateRadiusUserV2(
            Integer count,
            String domain,
            Integer nameLength,
            Integer passwordLength,
            String tariffCode,
            CertificateSubjectInfo certificateSubjectInfo,
            NbiAttr... attributes) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_LENGTH, nameLength);
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD_LENGTH, passwordLength);
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        // The V2 generators store the certificate subject under CRT_SUBJ_INFO and route to
        // GenerateRadiusUserCommanderV2; the deprecated ones use TLS_CRT_DATA with
        // GenerateRadiusUserCommander. The key and the commander class change together.
        request.setParam(INbiRequest.NbiRequestKey.CRT_SUBJ_INFO, certificateSubjectInfo);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, CommonUtils.parseRadiusAttr(attributes));

        return service.handle(GenerateRadiusUserCommanderV2.class, request);
    }

    /**
     * Сгенерировать пользователей
     *
     * @param count             количество
     * @param domain            домен, к которому относится пользователь
     * @param nameLength        длина имени
     * @param passwordLength    длина пароля
     * @param tariffCode        код тарифа
     * @param tlsCrtData
     * @param attributes
     * @return
     */
    @Deprecated
    public NbiCodeRadiusUserGItemResponse GenerateRadiusUser(
            Integer count,
            String domain,
            Integer nameLength,
            Integer passwordLength,
            String tariffCode,
            TlsCrtData tlsCrtData,
            NbiAttr... attributes) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_LENGTH, nameLength);
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD_LENGTH, passwordLength);
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        request.setParam(INbiRequest.NbiRequestKey.TLS_CRT_DATA, tlsCrtData);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, CommonUtils.parseRadiusAttr(attributes));

        return service.handle(GenerateRadiusUserCommander.class, request);
    }

    /**
     * Добавить правило с приоритетом ip-маска для пользователя
     *
     * @param ip
     * @param ruleName
     * @param ruleDomain
     * @return
     */
    public NbiResponse SetRuleByIp(
            String ip,
            String ruleName,
            String ruleDomain) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.IP, ip);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ruleName);
        // DOMAIN is the rule's domain; the matching value sits under IP.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ruleDomain);

        return service.handle(SetRuleByIpCommander.class, request);
    }
    /**
     * Добавить правило с приоритетом mac-маска для пользователя
     *
     * @param mac
     * @param ruleName
     * @param ruleDomain
     * @return
     */
    public NbiResponse SetRuleByMac(
            String mac,
            String ruleName,
            String ruleDomain) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.MAC, mac);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ruleName);
        // DOMAIN is the rule's domain; the matching value sits under MAC.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ruleDomain);

        return service.handle(SetRuleByMacCommander.class, request);
    }
    /**
     * Добавить правило с приоритетом по домену NAS для пользователя
     *
     * @param nasDomain
     * @param ruleName
     * @param ruleDomain
     * @return
     */
    public NbiResponse SetRuleByDomain(
            String nasDomain,
            String ruleName,
            String ruleDomain) {

        INbiRequest request = new NbiRequestImpl();

        // The NAS domain has its own key so that it does not collide with DOMAIN, which holds the
        // rule's domain.
        request.setParam(INbiRequest.NbiRequestKey.NAS_DOMAIN, nasDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ruleName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ruleDomain);

        return service.handle(SetRuleByDomainCommander.class, request);
    }
    /**
     * Получить дерево доменов, начиная с указанного
     *
     * @param domain корень дерева
     * @return
     */
    public NbiCodeNameResponse RetrieveDomainTree(String domain) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);

        // This is the same commander that RetrieveDomainTreeV2 calls; this method only reshapes
        // its result into a name-only response.
        NbiCodeNameDescrResponse response = service.handle(RetrieveDomainsTreeCommander.class, request);
        // An error response carries no domains: its code and detail are returned.
        if (response.getResponse() == null) {
            return new NbiCodeNameResponse(response);
        }

        NbiDomain[] nameDescr = response.getResponse().getItem();

        List<String> name = new ArrayList<String>();

        // Only names are copied, in the same order as the items, so ["a", "a.b"] results from
        // items named a and a.b; descriptions returned by the commander are dropped. If the item
        // array is empty the result is an empty name array.
        for (int i = 0; i < nameDescr.length; i++) {
            name.add(nameDescr[i].getName());
        }

        NbiCodeNameResponse retReponse =
                new NbiCodeNameResponse();

        // The response is built fresh here, so the code from the commander's response is not
        // copied into the returned object.
        retReponse.setResponse(new NbiNameArray(name.toArray(new String[name.size()])));

        return retReponse;
    }
    /**
     * Получить дерево доменов, начиная с указанного
     *
     * @param domain корень дерева
     * @return
     */
    public NbiCodeNameDescrResponse RetrieveDomainTreeV2(String domain) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);

        return service.handle(RetrieveDomainsTreeCommander.class, request);
    }
    /**
     * Удалить домен
     *
     * @param domain имя домена
     * @return
     */
    public NbiResponse DeleteDomain(String domain) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);

        return service.handle(DeleteDomainCommander.class, request);
    }
    /**
     * Удалить домен вместе со всеми объектами домена
     *
     * @param domain
     * @return
     */
    public NbiResponse DeleteDomainWithDependencies(String domain) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);

        return service.handle(DeleteDomainWithDependenciesCommander.class, request);
    }
    /**
     * Создать дочерний домен
     *
     * @param parentDomain существующий родительский домен
     * @param name         имя создаваемого домена
     * @param descr        описание домена
     * @param params       остальные параметры
     * @return
     */
    public NbiResponse CreateDomain(
            String parentDomain,
            String name,
            String descr,
            NbiParameterArray params) {

        INbiRequest request = new NbiRequestImpl();

        // DOMAIN holds the parent domain and NAME the new child, so the two values must not be
        // swapped.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, parentDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DESCR, descr);
        // Domain parameters share the ATTR_LIST key that the user generators use for radius
        // attributes.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, params);

        return service.handle(CreateDomainCommander.class, request);
    }
    /**
     * Изменение домена
     *
     * @param parentDomain родительский домен
     * @param name         имя изменяемого домена
     * @param descr        описание
     * @param params       остальные параметры
     * @return
     */
    public NbiResponse EditDomain(
            String parentDomain,
            String name,
            String descr,
            NbiParameterArray params) {

        INbiRequest request = new NbiRequestImpl();

        // As in CreateDomain, DOMAIN is the parent and NAME identifies the domain being edited.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, parentDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DESCR, descr);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, params);

        return service.handle(EditDomainCommander.class, request);
    }
    /**
     * Редактирование имени домена
     *
     * @param parentDomain
     * @param name
     * @param newName
     * @return
     */
    @Deprecated
    public NbiResponse EditDomainName(
            String parentDomain,
            String name,
            String newName) {
        // Always returns the obsolete code without calling the service; all arguments are ignored.
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }
    /**
     * Проверка, используется ли домен
     *
     * @param parentDomain
     * @param name
     * @return
     */
    public NbiDomainUsage IsDomainUsed(
            String parentDomain,
            String name) {

        INbiRequest request = new NbiRequestImpl();

        // DOMAIN is the parent and NAME the domain whose usage is checked.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, parentDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);

        return service.handle(IsDomainUsedCommander.class, request);
    }
    /**
     * Получение информации о временной зоне, связанной с доменом
     *
     * @param domain
     * @return
     */
    public NbiCodeResponse RetrieveDomainTimezone(String domain) {
        // appendParam returns the request, which allows building it inline.
        return service.handle(RetrieveDomainTimezoneCommander.class, new NbiRequestImpl()
                .appendParam(INbiRequest.NbiRequestKey.DOMAIN, domain));
    }
    /**
     * Получение информации о временных зонах, связанных с доменами
     *
     * @param domains
     * @return
     */
    public NbiDomainsTimezoneResponse RetrieveDomainsTimezone(NbiStringList domains) {
        // The whole list goes under the single STRING_LIST key; one call covers every domain in
        // it.
        return service.handle(RetrieveDomainsTimezoneCommander.class, new NbiRequestImpl()
                .appendParam(INbiRequest.NbiRequestKey.STRING_LIST, domains));
    }

    /**
     * Редактирование параметров портала авторизации
     *
     * @param portalName       имя редактируемого портала
     * @param portalProperties новые параметры портала
     * @return
     */
    public NbiResponse EditPortalParams(
            String portalName,
            PortalEditProperties portalProperties) {

        INbiRequest request = new NbiRequestImpl();

        // PORTAL names the portal to edit; the new values go separately under PORTAL_PROPS.
        request.setParam(INbiRequest.NbiRequestKey.PORTAL, portalName);
        request.setParam(INbiRequest.NbiRequestKey.PORTAL_PROPS, portalProperties);

        return service.handle(EditPortalParamsCommander.class, request);
    }
    /**
     * Копирование портала авторизации
     *
     * @param copiedPortalName   имя копируемого портала
     * @param resultPortalName   имя создаваемого в результате клонирования портала
     * @param resultPortalDomain домен создаваемого в результате клонирования портала
     * @return
     */
    public NbiResponse ClonePortal(
            String copiedPortalName,
            String resultPortalName,
            String resultPortalDomain) {

        INbiRequest request = new NbiRequestImpl();

        // PORTAL is the source portal; the copy's name goes under NEW_NAME and its domain under
        // DOMAIN.
        request.setParam(INbiRequest.NbiRequestKey.PORTAL, copiedPortalName);
        request.setParam(INbiRequest.NbiRequestKey.NEW_NAME, resultPortalName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, resultPortalDomain);

        return service.handle(ClonePortalCommander.class, request);
    }
    /**
     * Получение параметров портала авторизации
     *
     * @param portalName
     * @return
     */
    public NbiPortalPropertiesResponse GetPortalParams(String portalName) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.PORTAL, portalName);

        return service.handle(GetPortalParamsCommander.class, request);
    }
    /**
     * Создание портала авторизации
     *
     * @param webPortal
     * @param param
     * @return
     */
    @Deprecated
    public NbiResponse CreatePortal(String webPortal, NbiParameter... param) {
        // Always returns the obsolete code without calling the service; webPortal and param are
        // ignored.
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }
    /**
     * Удаление портала авторизации
     *
     * @param webPortal
     * @return
     */
    @Deprecated
    public NbiResponse DeletePortal(String webPortal) {
        // Always returns the obsolete code; the portal is never passed to the service.
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }
    /**
     * Доступные параметры, которые используются в портале авторизации
     *
     * @return
     */
    public NbiCodeEntryDescrResponse RetrieveAvailablePortalParams() {
        // A null request is passed here, whereas GetAuthAttrGroupList passes an empty request
        // object.
        return service.handle(RetrieveAvailablePortalParamsCommander.class, null);
    }
    /**
     * Параметры (шаблонные атрибуты) заданного портала авторизации
     *
     * @param webPortal
     * @return
     */
    @Deprecated
    public NbiCodeParameterListResponse RetrievePortalParams(String webPortal) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.PORTAL, webPortal);

        // The request built above is not passed anywhere; the result is always the obsolete code,
        // whatever webPortal is.
        return new NbiCodeParameterListResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED,
                ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }
    /**
     * Получение списка портала в домене
     *
     * @param dummy
     * @return
     */
    public NbiCodePortalListResponse RetrievePortalList(String dummy) {

        INbiRequest request = new NbiRequestImpl();

        // The single argument is stored under the plural DOMAINS key.
        request.setParam(INbiRequest.NbiRequestKey.DOMAINS, dummy);


        // This overload passes an operation name along with the commander class, unlike the
        // two-argument calls used elsewhere.
        return service.handle(
                "RetrievePortalList",
                RetrievePortalListCommander.class,
                request);
    }
    /**
     * Добавление тарифов к порталу
     *
     * @param webPortal
     * @param tariff
     * @return
     */
    public NbiResponse AddTariffToPortal(String webPortal, NbiEntryDescr[] tariff) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.PORTAL, webPortal);
        request.setParam(INbiRequest.NbiRequestKey.TARIFF, tariff);
        // Add, remove and edit share the name "SetTariffForPortal" and the same commander; only
        // this ACTION value tells them apart.
        request.setParam(INbiRequest.NbiRequestKey.ACTION, "ADD");

        return service.handle("SetTariffForPortal",
                SetTariffsForPortalCommander.class,
                request);
    }
    /**
     * Удаление тарифов из портала
     *
     * @param webPortal
     * @param tariffCode
     * @return
     */
    public NbiResponse RemoveTariffFromPortal(String webPortal, String[] tariffCode) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.PORTAL, webPortal);
        // The TARIFF key holds a String[] of codes for REMOVE but an NbiEntryDescr[] for ADD and
        // EDIT, so the element type under this key depends on ACTION.
        request.setParam(INbiRequest.NbiRequestKey.TARIFF, tariffCode);
        request.setParam(INbiRequest.NbiRequestKey.ACTION, "REMOVE");

        return service.handle("SetTariffForPortal",
                SetTariffsForPortalCommander.class,
                request);
    }
    /**
     * Изменение тарифов портала. Заменяет тариф на новый
     *
     * @param webPortal
     * @param tariff
     * @return
     */
    public NbiResponse EditTariffTitleForPortal(String webPortal, NbiEntryDescr[] tariff) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.PORTAL, webPortal);
        request.setParam(INbiRequest.NbiRequestKey.TARIFF, tariff);
        // EDIT is the third ACTION value sent through the shared commander; the tariffs array here
        // replaces existing titles rather than adding entries.
        request.setParam(INbiRequest.NbiRequestKey.ACTION, "EDIT");

        return service.handle("SetTariffForPortal",
                SetTariffsForPortalCommander.class,
                request);
    }
    /**
     * Информация о тарифах, доступных для данного портала
     *
     * @param webPortal
     * @return
     */
    public NbiCodeEntryDescrResponse RetrievePortalTariffList(String webPortal) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.PORTAL, webPortal);

        return service.handle("RetrievePortalTariffList",
                RetrievePortalTariffListCommander.class,
                request);
    }
    /**
     * Загрузка ресурсов портала авторизации
     *
     * @param webPortal
     * @param resourceId
     * @param resource
     * @return
     */
    @Deprecated
    public NbiResponse UploadPortalResources(String webPortal, String resourceId, DataHandler resource) {
        // Always returns the obsolete code; the resource is never read.
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }
    /**
     * Обновить индекс портального сценария у пользователя
     *
     * @param user
     * @param index
     */
    public NbiCodeRadiusUserItemSingleResponse UpdateRadiusUserPortalScenarioIndex(
            NbiNameDomain user,
            Integer index) {

        INbiRequest request = new NbiRequestImpl();

        // USER carries an NbiNameDomain here but a String in GetAuthUserList.
        request.setParam(INbiRequest.NbiRequestKey.USER, user);
        // The scenario index is sent under the generic ID key.
        request.setParam(INbiRequest.NbiRequestKey.ID, index);

        return service.handle(UpdateRadiusUserPortalScenarioIndexCommander.class, request);
    }
    /**
     * Список групп, где встречаются атрибуты
     */
    public NbiCodeNameResponse GetAuthAttrGroupList() {

        INbiRequest request = new NbiRequestImpl();

        // An empty request is passed, not null; no parameters are set for this call.
        return service.handle(GetAuthAttrGroupListCmd.class, request);
    }
    /**
     * Получить список атрибутов без указания локализации
     *
     * @param attrGroup
     * @return
     */
    public NbiAuthAttrArrayResponse GetAuthAttrList(String attrGroup) {

        INbiRequest request = new NbiRequestImpl();

        // LOCALE is not set, so the commander receives no localization for this call.
        request.setParam(INbiRequest.NbiRequestKey.AUTH_ATTR_GROUP, attrGroup);

        return service.handle(GetAuthAttrListCmd.class, request);
    }
    /**
     * Получить список атрибутов c указанием локализации
     *
     * @param locale
     * @param attrGroup
     * @return
     */
    public NbiAuthAttrArrayResponse GetAuthAttrListV2(String locale, String attrGroup) {

        INbiRequest request = new NbiRequestImpl();

        // Same commander as GetAuthAttrList; this variant adds LOCALE, which the other one leaves
        // unset.
        request.setParam(INbiRequest.NbiRequestKey.AUTH_ATTR_GROUP, attrGroup);
        request.setParam(INbiRequest.NbiRequestKey.LOCALE, locale);

        return service.handle(GetAuthAttrListCmd.class, request);
    }
    /**
     * Список ролей системы Elvis Admin
     *
     * @param domain
     * @param role
     * @return
     */
    @Deprecated
    public NbiResponse GetAuthRoleList(String domain, String role,
                                       Integer count,
                                       Integer page,
                                       String orderBy,
                                       String orderType) {
        // Always returns the obsolete code; GetAuthRolesListAll is the method that still reaches a
        // commander.
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }
    /**
     * Все роли системы Elvis Admin
     *
     * @param role
     * @param count
     * @param page
     * @param orderBy
     * @param orderType
     * @return
     */
    public NbiAuthRoleArrayResponse GetAuthRolesListAll(String role,
                                                        Integer count,
                                                        Integer page,
                                                        String orderBy,
                                                        String orderType) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.AUTH_ROLE, role);
        // COUNT and PAGE are passed through as given, including null, with no range checks here.
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);

        return service.handle(GetAuthRoleListFullCmd.class, request);
    }
    /**
     * Пользователи системы Elvis Admin
     *
     * @param domain
     * @param role
     * @param user
     * @param count
     * @param page
     * @param orderBy
     * @param orderType
     * @return
     */
    public NbiAuthUserArrayResponse GetAuthUserList(
            String domain,
            String role,
            String user,
            Integer count,
            Integer page,
            String orderBy,
            String orderType) {
        INbiRequest request = new NbiRequestImpl();

        // On top of the role filter and paging keys of GetAuthRolesListAll, this call adds DOMAIN
        // and USER.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.USER, user);
        request.setParam(INbiRequest.NbiRequestKey.AUTH_ROLE, role);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);

        return service.handle(GetAuthUserListCmd.class, request);
    }

    /**
     * This is one of four VLAN shaper methods with the same shape. Domain and SSID go into a new
     * request, and only the command class decides whether the shaper is read or deleted, and in
     * which direction.
     */
    public NbiResponse DeleteVlanShaperDown(final String apDomain, final NbiNameDomain ssid) {
        // A fresh request is built per call, so no parameters carry over from one call into the
        // next.
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, apDomain);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(DeleteVlanShaperDownCmd.class, request);
    }

    public NbiResponse DeleteVlanShaperUp(final String apDomain, final NbiNameDomain ssid) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, apDomain);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(DeleteVlanShaperUpCmd.class, request);
    }

    public NbiResponse GetVlanShaperDown(final String apDomain, final NbiNameDomain ssid) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, apDomain);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(GetVlanShaperDownCmd.class, request);
    }

    public NbiResponse GetVlanShaperUp(final String apDomain, final NbiNameDomain ssid) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, apDomain);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(GetVlanShaperUpCmd.class, request);
    }

    /**
     * The three time statistics methods build identical requests (domain, start, end and SSID).
     * They differ only in command and response type.
     */
    public NbiCodeApDomainStatisticsResponse RetrieveAPDomainTimeStatistics(final String domain, final Calendar timeStart, final Calendar timeEnd, final NbiNameDomain ssid) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.TIME_START, timeStart);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, timeEnd);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(RetrieveAPDomainTimeStatisticsCommander.class, request);
    }

    public NbiCodeNasStatisticsResponse RetrieveNasTimeStatistics(final String domain, final Calendar timeStart, final Calendar timeEnd, final NbiNameDomain ssid) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.TIME_START, timeStart);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, timeEnd);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(RetrieveNasTimeStatisticsCommander.class, request);
    }

    public NbiApStatisticsResponse RetrieveApTimeStatistics(final String domain, final Calendar timeStart, final Calendar timeEnd, final NbiNameDomain ssid) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.TIME_START, timeStart);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, timeEnd);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(RetrieveApTimeStatsCommander.class, request);
    }

    /**
     * Only the domain is sent, and the device data comes entirely from the command.
     */
    public NbiApDeviceResponse GetNbiApDevice(final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(GetNbiApDeviceCommander.class, request);
    }

    /**
     * Filters are passed as one NbiParameterArray under FILTER_PARAMS, and no domain is set for
     * this call.
     */
    public NbiLocationSubnetProfileBonnieResponse GetSubnetProfileList(final NbiParameterArray filters) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.FILTER_PARAMS, filters);
        return service.handle(GetSubnetProfileListCommander.class, request);

    }

    public NbiCodeAcctResponse RetrieveRadiusUserTimeStatisics(final String username, final String domain, final Calendar timeStart, final Calendar timeEnd) {
        final INbiRequest request = new NbiRequestImpl();
        // Username and domain sit alongside the time range, so one request identifies both the
        // user and the period.
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.TIME_START, timeStart);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, timeEnd);
        return service.handle(RetrieveRadiusUserTimeStatisticsCommander.class, request);
    }

    public NbiRadiusSSIDStatisticsResponse RetrieveRadiusSSIDGroupStatistics(final String domain, final Calendar timeStart, final Calendar timeEnd) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.TIME_START, timeStart);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, timeEnd);
        return service.handle(RetrieveRadiusSSIDGroupStatisticsCommander.class, request);
    }

    public NbiRadiusSSIDIntervalStatisticsResponse RetrieveRadiusSSIDIntervalStatistics(final String ssid, final String domain, final Integer intervalLength, final Calendar timeStart, final Calendar timeEnd) {
        final INbiRequest request = new NbiRequestImpl();
        // SSID holds a plain String here. The VLAN shaper and time statistics methods put an
        // NbiNameDomain under the same key.
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.INTERVAL, intervalLength);
        request.setParam(INbiRequest.NbiRequestKey.TIME_START, timeStart);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, timeEnd);
        return service.handle(RetrieveRadiusSSIDIntervalStatisticsCommander.class, request);
    }

    /**
     * The argument is ignored and the Northbound service is never called. Every call gets
     * OBSOLETE_AND_NOT_SUPPORTED with that code's default message.
     */
    @Deprecated
    public NbiCodeResponse SyncDevice(final String ip) {
        return new NbiCodeResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }

    @Deprecated
    public NbiCodeResponse GetRadioState(final String ip) {
        return new NbiCodeResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }

    /**
     * None of the eight arguments is read, and the result is always the obsolete error.
     */
    @Deprecated
    public NbiCodeResponse RetrieveApInfo(final String domains,
                                          final NbiParameterArray filters,
                                          final Integer count,
                                          final Integer page,
                                          final String orderBy,
                                          final String orderType,
                                          final String deviceType,
                                          final String locale) {
        return new NbiCodeResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }

    /**
     * This returns a plain NbiResponse rather than the NbiCodeResponse of SyncDevice and
     * RetrieveApInfo. The error code and message are the same.
     */
    @Deprecated
    public NbiResponse Sorm3RetrieveWPVapInfo(final String id, final NbiParameterArray filters) {
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }

    /**
     * The file name travels under NAME, the key the PCRF script methods use for a script title.
     * What happens to the named file is left to the command.
     */
    public NbiSorm3CsvFileResponse Sorm3GetAndDeleteAbonentsCSVUpdate(final String filename) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, filename);
        return service.handle(Sorm3GetAndDeleteAbonentsCSVUpdateCommander.class, request);
    }

    /**
     * Like the other deprecated methods, this returns the obsolete error without reading any
     * argument or calling the service.
     */
    @Deprecated
    public NbiResponse RetrieveApListExtended(final String domains,
                                              final NbiParameterArray filters,
                                              final String flexFilter,
                                              final Integer count,
                                              final Integer page,
                                              final Integer startIndex,
                                              final String orderBy,
                                              final String orderType,
                                              final Boolean requestSSIDs,
                                              final String locale) {
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }

    public NbiDomainsIntegralStatusResponse RetrieveDomainsIntegralStatus(final String domains,
                                                                          final Integer count,
                                                                          final Integer page,
                                                                          final Integer startIndex,
                                                                          final String locale) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAINS, domains);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.START_INDEX, startIndex);
        request.setParam(INbiRequest.NbiRequestKey.LOCALE, locale);
        // This dispatches to Cmd2, not a command of its own. The request carries no FILTER_PARAMS,
        // which is the only thing V2 adds before handing the same command its request.
        return service.handle(RetrieveDomainsIntegralStatusCmd2.class, request);
    }

    public NbiDomainsIntegralStatusResponse RetrieveDomainsIntegralStatusV2(final String domains,
                                                                            final NbiParameterArray filters,
                                                                            final Integer count,
                                                                            final Integer page,
                                                                            final Integer startIndex,
                                                                            final String locale) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAINS, domains);
        request.setParam(INbiRequest.NbiRequestKey.FILTER_PARAMS, filters);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.START_INDEX, startIndex);
        request.setParam(INbiRequest.NbiRequestKey.LOCALE, locale);
        // This is the same command as RetrieveDomainsIntegralStatus. The only difference in the
        // request is FILTER_PARAMS, so Cmd2 receives requests both with and without filters.
        return service.handle(RetrieveDomainsIntegralStatusCmd2.class, request);
    }

    /**
     * V3 uses Cmd3 and a different paging scheme from V1 and V2. Domains arrive as an array rather
     * than a single String, SKIP replaces PAGE and START_INDEX, and NESTED is added. Callers
     * moving from V2 cannot pass their paging arguments through unchanged.
     */
    public NbiDomainsIntegralStatusResponse RetrieveDomainsIntegralStatusV3(final String[] domains,
                                                                            final Boolean nested,
                                                                            final Integer count,
                                                                            final Integer skip,
                                                                            final NbiParameterArray filters) {

        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAINS, domains);
        request.setParam(INbiRequest.NbiRequestKey.NESTED, nested);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.SKIP, skip);
        request.setParam(INbiRequest.NbiRequestKey.FILTER_PARAMS, filters);
        return service.handle(RetrieveDomainsIntegralStatusCmd3.class, request);
    }

    public NbiLocationHistoryResponse RetrieveUserLocationHistory(final String trackingObjectType,
                                                                  final String username,
                                                                  final String mac,
                                                                  final String APDomain,
                                                                  final String startTime,
                                                                  final String endTime,
                                                                  final String pauseBetweenSessions,
                                                                  final String ssidType,
                                                                  final Integer count,
                                                                  final Integer offset,
                                                                  final String orderBy,
                                                                  final String orderType,
                                                                  final Boolean queryTotalCount) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.TRACK_TYPE, trackingObjectType);
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.MAC, mac);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, APDomain);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        // The offset argument is stored under START_INDEX, the same key the domain status methods
        // use for startIndex. There is no separate offset key.
        request.setParam(INbiRequest.NbiRequestKey.START_INDEX, offset);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);
        // Here TIME_START and TIME_END hold the caller's raw Strings. The statistics methods put
        // Calendar values under the same keys, so the command reading them has to handle the
        // String form.
        request.setParam(INbiRequest.NbiRequestKey.TIME_START, startTime);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, endTime);
        request.setParam(INbiRequest.NbiRequestKey.QUERY_TOTAL, queryTotalCount);
        request.setParam(INbiRequest.NbiRequestKey.PAUSE_BETWEEN_SESSIONS, pauseBetweenSessions);
        request.setParam(INbiRequest.NbiRequestKey.SSID_TYPE, ssidType);
        return service.handle(RetrieveUserLocationHistoryCommander.class, request);
    }

    public NbiResponse AddPCRFScript(final String title, final String domain, final String[] services) {
        final INbiRequest request = new NbiRequestImpl();
        // The title goes under NAME and the service list under PCRF_SERVICES. EditPCRFScript
        // builds the identical request, so only the command class separates adding from editing.
        request.setParam(INbiRequest.NbiRequestKey.NAME, title);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.PCRF_SERVICES, services);
        return service.handle(AddScriptCmd.class, request);
    }

    public NbiResponse EditPCRFScript(final String title, final String domain, final String[] services) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, title);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.PCRF_SERVICES, services);
        return service.handle(EditScriptCmd.class, request);
    }

    /**
     * Deletion is keyed by title and domain alone, and no service list is sent.
     */
    public NbiResponse DeletePCRFScript(final String title, final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, title);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(DeleteScriptCmd.class, request);
    }

    /**
     * This uses the same NAME and DOMAIN pair as DeletePCRFScript. How they narrow the list is up
     * to the command.
     */
    public NbiPCRFScriptArrayResponse GetPCRFScriptsList(final String title, final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, title);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(GetScriptsListCmd.class, request);
    }

    /**
     * Only the hash is sent. How it is compared, and what comes back when it matches, is left to
     * the command.
     */
    public NbiPCRFScriptArrayHashResponse GetPCRFScriptsListCached(final Integer hash) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.HASH, hash);
        return service.handle(GetScriptsListCachedCmd.class, request);
    }

    /**
     * The four dashboard counters that follow send the same SSID and DOMAIN pair and differ only
     * in the command class.
     */
    public NbiCodeBigIntegerResponse RetrieveOnlineUsersCount(final String ssid, final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveOnlineUsersCountCommander.class, request);
    }

    public NbiCodeBigIntegerResponse RetrieveTodayTraffic(final String ssid, final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveTodayTrafficCommander.class, request);
    }

    public NbiCodeBigIntegerResponse RetrieveTodayUsersCount(final String ssid, final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveTodayUsersCountCommander.class, request);
    }

    public NbiCodeBigIntegerResponse RetrieveTodayNewUsersCount(final String ssid, final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveTodayNewUsersCountCommander.class, request);
    }

    /**
     * The summary is requested by domain only, with no SSID.
     */
    public NbiApSummary RetrieveApSummary(final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveApSummaryCommander.class, request);
    }

    /**
     * Guest statistics are requested by SSID only, with no domain.
     */
    public NbiGuestStatistics RetrieveGuestStatistics(final String ssid) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(RetrieveGuestStatisticsCommander.class, request);
    }

    /**
     * No arguments are taken, yet an empty request is still built and passed, so the command
     * always receives a non-null request.
     */
    public NbiCodeParameterListResponse GetAccessParamNamesList() {
        final INbiRequest request = new NbiRequestImpl();
        return service.handle(GetAccessParamNamesListCmd.class, request);
    }

    public NbiCodeParameterListResponse GetApAccessParamList(final String ip) {
        final INbiRequest request = new NbiRequestImpl();
        // The access parameter list is looked up by IP alone, through the IP key used nowhere else
        // in this class.
        request.setParam(INbiRequest.NbiRequestKey.IP, ip);
        return service.handle(GetApAccessParamListCmd.class, request);
    }
    public NbiServiceProfileResponse GetServicePropfile(final String username, final String userdomain) {
        final INbiRequest request = new NbiRequestImpl();
        // The user's domain goes under the generic DOMAIN key, as in
        // RetrieveRadiusUserTimeStatisics.
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, userdomain);
        return service.handle(GetServiceProfileCmd.class, request);
    }

    /**
     * Each operation below follows the same pattern: pack the arguments into an INbiRequest under
     * fixed NbiRequestKey keys, then hand it to the matching command class. Commands read
     * arguments by key, not by position, so changing a key silently drops that argument for the
     * command. No argument is checked here; validation is left to the command.
     */
    public NbiResponse DeleteUrlFilter(String name) {
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, name);
        return service.handle(DeleteUrlFilterCmd.class, request);
    }

    public NbiDomain2ArrayResponse GetFullDomainsChanged(Integer hash) {
        // hash is a boxed Integer, so a null from the caller reaches the command as is.
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.HASH,hash);
        return service.handle(GetFullDomainsChangedCmd.class, request);
    }

    public NbiDomain2ArrayResponse GetFullDomainsPartition(int skip, int count) {
        // skip and count are primitives, so this command never receives null for either key.
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.SKIP, skip);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        return service.handle(GetFullDomainsPartitionCmd.class, request);
    }


    public NbiResponse GetCurrentDomainCounter() {
        // The request is empty rather than null; the command gets an object with no parameters
        // set.
        INbiRequest request = new NbiRequestImpl();
        return service.handle(GetCurrentDomainCounter.class, request);
    }


    public NbiDomainFlatResponse GetDomainsFlat(Integer id, String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.ID,id);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN,domain);
        return service.handle(GetNbiDomainFlat.class, request);
    }

    public NbiResponse RemoveTreeObjects(NbiKeyArray keys) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.KEYS, keys);
        return service.handle(RemoveTreeObjectsCmd.class, request);
    }

    public NbiTreeObjResponse GetTreeObjectList(String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(GetTreeObjectListCmd.class, request);
    }

    public NbiInitializationApListResponse GetInitializationApList(
            String filter, Integer count, Integer startIndex, String orderBy, String orderType) {
        INbiRequest request = new NbiRequestImpl();
        // Paging here is offset-based: startIndex goes under START_INDEX, unlike the hotspot list
        // queries, which use PAGE.
        request.setParam(INbiRequest.NbiRequestKey.FLEX_FILTER,filter);
        request.setParam(INbiRequest.NbiRequestKey.COUNT,count);
        request.setParam(INbiRequest.NbiRequestKey.START_INDEX,startIndex);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY,orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE,orderType);
        return service.handle(GetInitializationApListCmd.class, request);
    }

    public NbiCodeDomainResponse RetrieveDomain(String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveDomainCommander.class, request);
    }

    public NbiResponse UpdateUserActivity(NbiNameDomain user) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER, user);
        return service.handle(UpdateRadiusUserActivityCmd.class, request);
    }

    public NbiHotspotAccessListsResponse RetrieveHotspotAccessList(String name, String domain) {
        // The plain and "Def" hotspot operations build identical requests; only the command class
        // differs.
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, name).appendParam(INbiRequest.NbiRequestKey.DOMAIN,
                domain);

        return service.handle(RetrieveHotspotAccessList.class, request);
    }

    public NbiHotspotAccessListsResponse RetrieveHotspotDefAccessList(String name, String domain) {
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, name).appendParam(INbiRequest.NbiRequestKey.DOMAIN,
                domain);
        return service.handle(RetrieveHotspotDefAccessList.class, request);

    }

    public NbiHotspotAccessListsResponse RetrieveHotspotAccessLists(String filter,
                                String domain, Integer count, Integer page, String orderBy, String orderType) {
        // Paging here is page-based under PAGE, not START_INDEX. Mixing up the two keys makes the
        // command ignore the caller's paging.
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.FLEX_FILTER,
                filter).appendParam(INbiRequest.NbiRequestKey.DOMAIN, domain).appendParam(INbiRequest.NbiRequestKey.COUNT,
                count).appendParam(INbiRequest.NbiRequestKey.PAGE, page).appendParam(INbiRequest.NbiRequestKey.ORDER_BY,
                orderBy).appendParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);
        return service.handle(RetrieveHotspotAccessLists.class, request);

    }

    public NbiHotspotAccessListsResponse RetrieveHotspotDefAccessLists(String filter,
                                String domain, Integer count, Integer page, String orderBy, String orderType) {
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.FLEX_FILTER,
                filter).appendParam(INbiRequest.NbiRequestKey.DOMAIN, domain).appendParam(INbiRequest.NbiRequestKey.COUNT,
                count).appendParam(INbiRequest.NbiRequestKey.PAGE, page).appendParam(INbiRequest.NbiRequestKey.ORDER_BY,
                orderBy).appendParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);
        return service.handle(RetrieveHotspotDefAccessLists.class, request);

    }

    public NbiResponse CreateHotspotAccessList(String name, String domain,
                                                       String listType, NbiStringList list) {
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, name)
                .appendParam(INbiRequest.NbiRequestKey.DOMAIN, domain)
                .appendParam(INbiRequest.NbiRequestKey.LIST_TYPE, listType)
                .appendParam(INbiRequest.NbiRequestKey.STRING_LIST, list);
        return service.handle(CreateHotspotAccessList.class, request);
    }

    public NbiResponse CreateHotspotDefAccessList(String name, String domain,
                                                          String listType,  NbiStringList list) {
            INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, name).appendParam(INbiRequest.NbiRequestKey.DOMAIN, domain).appendParam(INbiRequest.NbiRequestKey.LIST_TYPE, listType).appendParam(INbiRequest.NbiRequestKey.STRING_LIST, list);
            return service.handle(CreateHotspotDefAccessList.class, request);

    }

    public NbiResponse EditHotspotAccessList(String name, String domain,
                                                           String newDomain, String listType, NbiStringList list) {
        // domain and newDomain travel under distinct keys. Swapping them would make the command
        // see the two values reversed.
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, name).
                appendParam(INbiRequest.NbiRequestKey.DOMAIN, domain).appendParam(INbiRequest.NbiRequestKey.NEW_DOMAIN, newDomain).appendParam(INbiRequest.NbiRequestKey.LIST_TYPE, listType).appendParam(INbiRequest.NbiRequestKey.STRING_LIST, list);
        return service.handle(EditHotspotAccessList.class, request);

    }

    public NbiResponse EditHotspotDefAccessList(String name,
                                 String domain, String newDomain, String listType,
                                 NbiStringList list) {
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, name).
                appendParam(INbiRequest.NbiRequestKey.DOMAIN, domain).appendParam(INbiRequest.NbiRequestKey.NEW_DOMAIN, newDomain).appendParam(INbiRequest.NbiRequestKey.LIST_TYPE, listType).appendParam(INbiRequest.NbiRequestKey.STRING_LIST, list);
        return service.handle(EditHotspotDefAccessList.class, request);

    }

    public NbiResponse DeleteHotspotAccessList(String name, String domain) {
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME,  name).appendParam(INbiRequest.NbiRequestKey.DOMAIN,
                domain);
        // Only this method passes an explicit operation name to handle; every other method uses
        // the two-argument form.
        return service.handle("DeleteHotspotAccessList", DeleteHotspotAccessList.class, request);
    }

    public  NbiResponse DeleteHotspotDefAccessList(String name, String domain) {
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME,  name).appendParam(INbiRequest.NbiRequestKey.DOMAIN,
                domain);
        return service.handle(DeleteHotspotDefAccessList.class, request);
    }

    public  NbiGraphItemResponse GetPcrfSessionsStat(String[] type, NbiParameter[] param) {
        INbiRequest request = new NbiRequestImpl();
        // The type array goes under TYPE and the parameters under ATTR_LIST, not ATTR as in the
        // geo and OTT calls.
        request.setParam(INbiRequest.NbiRequestKey.TYPE,type);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST,param);
        return service.handle(GetPcrfSessionsStatCmd.class,request);
    }

    public NbiCodeServerInfoResponse GetServerInfo() {
        // The command receives null, not an empty request, so it must not read any parameter.
        return service.handle(GetServerInfoCommander.class, null);
    }

    public NbiCodeResponse RetrieveApGraphic(String domains,
                                             Integer emsObjId,
                                             String code,
                                             String dataView,
                                             Integer timePeriod,
                                             String subtype){
        INbiRequest request = new NbiRequestImpl();
        // Several arguments reuse general-purpose keys: emsObjId goes under ID, dataView under
        // TYPE and timePeriod under INTERVAL. The command must read them under these keys.
        request.setParam(INbiRequest.NbiRequestKey.DOMAINS, domains);
        request.setParam(INbiRequest.NbiRequestKey.ID, emsObjId);
        request.setParam(INbiRequest.NbiRequestKey.CODE, code);
        request.setParam(INbiRequest.NbiRequestKey.TYPE, dataView);
        request.setParam(INbiRequest.NbiRequestKey.INTERVAL, timePeriod);
        request.setParam(INbiRequest.NbiRequestKey.SUBTYPE, subtype);
        return service.handle(RetrieveApGraphicCommander.class, request);
    }

    /**
     * Kept callable, but it never reaches the service: every call returns
     * OBSOLETE_AND_NOT_SUPPORTED, whatever the argument.
     */
    @Deprecated
    public NbiSorm2ClientResponse GetSorm2Client(String domain) {
        final ErrorCode error = ErrorCode.OBSOLETE_AND_NOT_SUPPORTED;
        // The message is localized with the locale of the current request, taken from RequestInfo.
        return new NbiSorm2ClientResponse(error, error.getMsg(RequestInfo.getCurrent().getLocale() ));
    }

    @Deprecated
    public NbiSorm2ClientListResponse GetSorm2ClientList(String domain){
        final ErrorCode error = ErrorCode.OBSOLETE_AND_NOT_SUPPORTED;
        return new NbiSorm2ClientListResponse(error, error.getMsg(RequestInfo.getCurrent().getLocale() ));
    };

    /**
     * Unlike the two Sorm2 getters, this one and SetSorm2Client build the error through
     * NbiResponse.localized. The arguments are ignored.
     */
    @Deprecated
    public NbiResponse ClearSorm2Client(String domain, boolean recursive) {
        return NbiResponse.localized(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED);
    }

    @Deprecated
    public NbiResponse SetSorm2Client(NbiSorm2ClientProfile profile) {
        return NbiResponse.localized(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED);
    }

    
    /**
     * userName, domain and macAddress are all set, even when null. Which of them the command
     * requires is decided there.
     */
    public NbiDisconnectSessionResponse DisconnectSession(String userName, String domain, String macAddress){
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, userName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.MAC, macAddress);
        return service.handle(DisconnectSessionCmd.class, request);
    }

    public NbiResponse DisconnectSsid(String ssid, String domain){
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(DisconnectSsidCmd.class, request);
    }

    public NbiResponse DisconnectDomain(String domain){
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(DisconnectDomainCmd.class, request);
    }

    public NbiResponse SetApps(String name,
                               String domain,
                               NbiSetAppsList appsList){
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.APPS_LIST, appsList);
        return service.handle(SetAppsCmd.class, request);
    }

    public NbiAppsResponse GetApps (String name){
            INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
            return service.handle(GetAppsCmd.class, request);
    }


    public NbiAppsListResponse GetAppsList (
                                                String name,
                                                String domain,
                                                Integer count,
                                                Integer offset,
                                                String orderBy,
                                                String orderType){
            // offset is stored under START_INDEX, the same key that GetInitializationApList and
            // GetTopActiveUsers use for their start position.
            INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.DOMAIN , domain).appendParam(INbiRequest.NbiRequestKey.NAME, name).appendParam(INbiRequest.NbiRequestKey.COUNT,count).appendParam(INbiRequest.NbiRequestKey.START_INDEX,offset).appendParam(INbiRequest.NbiRequestKey.ORDER_BY,orderBy).appendParam(INbiRequest.NbiRequestKey.ORDER_TYPE,orderType);
            return service.handle(GetAppsListCmd.class, request);
    }

    public NbiResponse DeleteApps (String name){
            INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME , name);
            return service.handle(DeleteAppsCmd.class, request);
    }

    public NbiAvailableAppsResponse GetAvailableAppsList () {
        // This command gets an empty request, whereas GetServerInfo and GetGlobalConfig pass null.
        return service.handle(GetAvailableAppsListCmd.class, new NbiRequestImpl());
    }

    public NbiCodeParameterListResponse GetGlobalConfig() {
        // The command receives a null request, not an empty one, so it must not read parameters.
        INbiRequest request = null;
        return service.handle(GetGlobalConfigCommander.class, request);
    }

    public NbiTopActiveUsersResponse GetTopActiveUsers(String startTime, String endTime,
                                               Boolean deactivated, String orderBy, String APDomain,
                                               Integer offset, Integer count, String[] userCategories){
        INbiRequest request = new NbiRequestImpl();
        // APDomain is sent under DOMAIN and offset under START_INDEX. startTime and endTime stay
        // strings here; any parsing happens in the command.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, APDomain);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.DEACTIVATED, deactivated);
        request.setParam(INbiRequest.NbiRequestKey.START_INDEX,offset);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.TIME_START,startTime);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, endTime);
        request.setParam(INbiRequest.NbiRequestKey.USER_CATEGORY,userCategories);

        return service.handle(TopActiveRadiusUsersCommander.class, request);
    }

    public NbiGeoApResponse GetGeoObjects(Double wsLatitude, Double wsLongitude,
                                          Double neLatitude, Double neLongitude,
                                          NbiParameterArray params){
        INbiRequest request = new NbiRequestImpl();
        // The four coordinates go under separate keys; the extra parameters go under ATTR, the key
        // CreateOttLink also uses.
        request.setParam(INbiRequest.NbiRequestKey.WS_LATITUDE, wsLatitude);
        request.setParam(INbiRequest.NbiRequestKey.WS_LONGITUDE, wsLongitude);
        request.setParam(INbiRequest.NbiRequestKey.NE_LATITUDE, neLatitude);
        request.setParam(INbiRequest.NbiRequestKey.NE_LONGITUDE, neLongitude);
        request.setParam(INbiRequest.NbiRequestKey.ATTR, params);
        return service.handle(GetGeoObjectsCmd.class, request);
    }
    
    public NbiOttDocumentResponse GetOttConfig() {
        // An empty request is passed; the command takes no arguments.
        INbiRequest request = new NbiRequestImpl();
        return service.handle(GetOttConfigCmd.class, request);
    }
    
    public NbiOttLinkResponse CreateOttLink(String mac, String ip, NbiParameterArray params) {
        INbiRequest request = new NbiRequestImpl();
        // mac and ip are forwarded as strings without format checks; params shares the ATTR key
        // with GetGeoObjects.
        request.setParam(INbiRequest.NbiRequestKey.MAC, mac);
        request.setParam(INbiRequest.NbiRequestKey.IP, ip);
        request.setParam(INbiRequest.NbiRequestKey.ATTR, params);
        
        return service.handle(CreateOttLinkCmd.class, request);
    }

  /* VRF */

  /**
   * Добавление VRF
   * @param vrf Имя VRF
   * @param params Список параметров
   * @return Идентификатор и статус выполнения операции
   */
  public NbiResponse AddVrf(String vrf, NbiParameterArray params) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.VRF, vrf);
    request.setParam(NbiRequestKey.ATTR_LIST, params);
    // Add and edit both go through SetVrfCmd and differ only by this flag: false here, true in
    // EditVrf. Flipping it turns an add into an edit.
    request.setParam(NbiRequestKey.ACTION, false);

    return service.handle(SetVrfCmd.class, request);
  }

  /**
   * Редактирование VRF
   * @param vrf Имя VRF
   * @param params Список параметров
   * @return Идентификатор и статус выполнения операции
   */
  public NbiResponse EditVrf(String vrf, NbiParameterArray params) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.VRF, vrf);
    request.setParam(NbiRequestKey.ATTR_LIST, params);
    // true marks an edit of an existing VRF; AddVrf sends the same keys with false.
    request.setParam(NbiRequestKey.ACTION, true);

    return service.handle(SetVrfCmd.class, request);
  }

  /**
   * Получение параметров VRF
   * @param vrf Имя VRF
   * @return Параметры VRF
   */
  public NbiVrfResponse GetVrf(String vrf) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.VRF, vrf);

    return service.handle(GetVrfCmd.class, request);
  }

  /**
   * Получение списка VRF
   * @return Имена VRF
   */
  public NbiVrfListResponse GetVrfList() {
    // No parameters are set, but a non-null empty request is still sent.
    INbiRequest request = new NbiRequestImpl();

    return service.handle(GetVrfListCmd.class, request);
  }

  /**
   * Удаление VRF
   * @param vrf Имя VRF
   * @return Идентификатор и статус выполнения операции
   */
  public NbiResponse DeleteVrf(String vrf) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.VRF, vrf);

    return service.handle(DeleteVrfCmd.class, request);
  }

  /* ТУННЕЛИ */

  /**
   * Получение списка станций динамических туннелей
   * @param client Идентификатор клиента
   * @return Запись, содержащая статус, сообщение и список станций динамических туннелей
   */
  public DynamicTunnelsStationsResponse GetDynamicTunnelsStationsByClient(int client) {
    INbiRequest request = new NbiRequestImpl();
    // The client id is stored under the generic ID key.
    request.setParam(NbiRequestKey.ID, client);

    return service.handle(GetDynamicTunnelsStationsByClientCmd.class, request);
  }

  /* ADDRESSES */

  /**
   * Получение координат по адресу
   * @param  parameters Список параметров. Должна присутствовать хотя бы одна пара: имя параметра - значение
   * Допустимые имена для параметров:
   * <ul>
   * <li>geocode — Полный адрес или часть адреса. Если прочие параметры опущены, то в качестве адреса будет использоваться значение этого параметра.</li>
   * <li>country — Наименование страны.</li>
   * <li>area — Наименование края, области или автономной республики РФ.</li>
   * <li>district — Наименование района края, области или автономной республики РФ.</li>
   * <li>locality — Наименование населенного пункта.</li>
   * <li>street — Наименование улицы.</li>
   * <li>house — Номер дома.</li>
   * </ul>
   *
   * @return Набор данных, содержащая статус и результат поиска по адресу
   */
  public GeocodeResponse Geocode(NbiParameterArray parameters) {
    INbiRequest request = new NbiRequestImpl();
    // The list is forwarded unchanged. This method does not check that at least one name/value
    // pair is present.
    request.setParam(NbiRequestKey.ATTR_LIST, parameters);

    return service.handle(GeocodeCmd.class, request);
  }

  /**
   * Получение списка адресов по коду КЛАДР
   * @param parameters Набор параметров, должны содержать пару ключ "ID" и значение - код КЛАДР
   * @return Набор данных, содержащая статус и результат поиска по адресу
   */
  public GetAddressesListResponse GetAddressesListByKladr(NbiParameterArray parameters) {
    INbiRequest request = new NbiRequestImpl();
    // The KLADR code is expected inside the list as an "ID" pair, not under NbiRequestKey.ID. The
    // list is forwarded unchanged under ATTR_LIST.
    request.setParam(NbiRequestKey.ATTR_LIST, parameters);

    return service.handle(GetAddressesListByKladrCmd.class, request);
  }

  /* NGW */

  /**
   * Отправить уведомление на Email
   * @param email E-mail адрес
   * @param subject Заголовок сообщения
   * @param message Текст сообщения
   */
  public NgwResponse SendEmailRequest(String email, String subject, String message) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.EMAIL, email);
    request.setParam(NbiRequestKey.SUBJECT, subject);
    // The message body is stored under the generic VALUE key; there is no dedicated message key.
    request.setParam(NbiRequestKey.VALUE, message);

    return service.handle(SendEmailCommander.class, request);
  }

  /* SSO */

  /**
   * Добавить нового пользователя системы в домене единого входа SSO
   * @param username имя пользователя
   * @param password пароль пользователя
   * @param email email пользователя
   * @param phone номер телефона пользователя
   * @param description описание пользователя
   */
  public NbiResponse AddSsoUser(String username, String password, String email, String phone, String description) {
    final INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.USER_NAME, username);
    request.setParam(NbiRequestKey.PASSWORD, password);
    request.setParam(NbiRequestKey.EMAIL, email);
    request.setParam(NbiRequestKey.PHONE, phone);
    request.setParam(NbiRequestKey.DESCRIPTION, description);

    return service.handle(AddSsoUserCommander.class, request);
  }

  /**
   * Удалить пользователя системы из домена единого входа SSO
   * @param username имя пользователя
   */
  public NbiResponse DeleteSsoUser(String username) {
    final INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.USER_NAME, username);

    return service.handle(DeleteSsoUserCommander.class, request);
  }

  /**
   * Получить пользователя  по имени
   * @param username имя пользователя
   */
  public NbiSsoUsersResponse GetSsoUserByName(String username) {
    final INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.USER_NAME, username);

    return service.handle(GetSsoUserByNameCommander.class, request);
  }

  /**
   * Получить пользователя по email
   * @param email email пользователя
   */
  public NbiSsoUsersResponse GetSsoUserByEmail(String email) {
    final INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.EMAIL, email);

    return service.handle(GetSsoUserByEmailCommander.class, request);
  }

  /**
   * Получить пользователей, содержащих в своем имени или описании переданную
   * подстроку
   * @param username имя пользователя или его часть
   */
  public NbiSsoUsersResponse GetSsoUserByParam(String username){
    final INbiRequest request = new NbiRequestImpl();
    // The search substring goes under USER_NAME, the same key GetSsoUserByName uses for an exact
    // name. Only the command class tells the two lookups apart.
    request.setParam(NbiRequestKey.USER_NAME, username);

    return service.handle(GetSsoUserByParamCommander.class, request);
  }

  /* SESSIONS */

  /**
   * Получение списка сессий в БД
   * @param username Имя пользователя
   * @param mac MAC-адрес
   * @param apDomain Домен ТД ограничивающий выборку
   * @param startTime Начальная дата и время для выборки сессий
   * @param endTime Конечная дата и время для выборки сессий
   * @param ssidType Тип SSID ограничивающий выборку, возможные значения: all, public, private
   * @param orderType Тип упорядочивания выборки, по возрастанию - ascending или по убыванию - descending
   * @param count Количество сессий в ответе
   * @return Количество ссессий
   */
  public NbiUserSessionsResponse RetrieveUserSessions(String username, String mac, String apDomain, String startTime, String endTime,
          String ssidType, String orderType, int count, int offset, boolean queryTotal) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.USER_NAME, username);
    request.setParam(NbiRequestKey.MAC, mac);
    request.setParam(NbiRequestKey.DOMAIN, apDomain);
    request.setParam(NbiRequestKey.TIME_START, startTime);
    request.setParam(NbiRequestKey.TIME_END, endTime);
    request.setParam(NbiRequestKey.SSID_TYPE, ssidType);
    request.setParam(NbiRequestKey.ORDER_TYPE, orderType);
    request.setParam(NbiRequestKey.COUNT, count);
    // Paging: count under COUNT and offset under START_INDEX. QUERY_TOTAL carries the flag that
    // asks for a total count.
    request.setParam(NbiRequestKey.START_INDEX, offset);
    request.setParam(NbiRequestKey.QUERY_TOTAL, queryTotal);

    return service.handle(RetrieveUserSessionsCmd.class, request);
  }

  /* CELL */

  /**
   * Получение списка  MAC-адресов и соответствующих ячеек
   *
   * @param count Количество записей в выборке
   * @param offset Смещение выборки
   * @return Набор данных, содержащая статус, список MAC-адресов, список соответствующих ячеек
   */
  public NbiMacCellListResponse GetMacCellList(int count, int offset) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.COUNT, count);
    // The offset is stored under START_INDEX, the same key RetrieveUserSessions and
    // GetEntityProfileList use for paging.
    request.setParam(NbiRequestKey.START_INDEX, offset);

    return service.handle(GetMacCellListCmd.class, request);
  }

  /* STATISTIC */

  /**
   * Получение списка статистики трафика по SSID (PUBLIC/PRIVATE) с привязкой
   * к домену и времени
   * @param apDomain Домен ТД ограничивающий выборку
   * @param startTime Начальная дата и время для выборки
   * @param endTime Конечная дата и время для выборки
   * @return Количество сессий и записи статистики трафика в формате SSID | SERVICE | LOGIN | UPLOAD | DOWNLOAD
   */
  public NbiDomainSsidTypeStatisticResponse RetrieveDomainSsidTypeStatistic(String apDomain, String startTime, String endTime) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.DOMAIN, apDomain);
    request.setParam(NbiRequestKey.TIME_START, startTime);
    request.setParam(NbiRequestKey.TIME_END, endTime);

    return service.handle(RetrieveDomainSsidTypeStatisticCmd.class, request);
  }

  /**
   * Изменение домена сессий по домену узла
   */
  public NbiResponse ChangeEsrDomain(String nodeDomain, String esrDomain) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.NODE_DOMAIN, nodeDomain);
    // The node domain and the ESR domain go under separate keys, NODE_DOMAIN and ESR_DOMAIN.
    request.setParam(NbiRequestKey.ESR_DOMAIN, esrDomain);

    return service.handle(ChangeEsrDomainCmd.class, request);
  }

  /** Получение имени узла */
  public NbiResponse GetHostName() {
    // Unlike every other method, this passes null instead of a request, so GetHostNameCommander
    // gets no parameters to read. GetVrfList, which also has no arguments, still sends an empty
    // request.
    return service.handle(GetHostNameCommander.class, null);
  }

  /* PROFILES */

  /**
   * Получение списка профилей
   */
  public EntityProfileListResponse GetEntityProfileList(int offset, int count) {
    INbiRequest request = new NbiRequestImpl();
    // The arguments arrive as (offset, count), the reverse of GetMacCellList's (count, offset),
    // but both store count under COUNT and offset under START_INDEX. Keep this in mind when
    // swapping arguments at call sites.
    request.setParam(NbiRequestKey.COUNT, count);
    request.setParam(NbiRequestKey.START_INDEX, offset);

    return service.handle(GetEntityProfileListCmd.class, request);
  }

  /**
   * Создание профиля по имени
   */
  public NbiCodeResponse CreateEntityProfile(String name, String descr) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.NAME, name);
    request.setParam(NbiRequestKey.DESCR, descr);

    return service.handle(CreateEntityProfileCmd.class, request);
  }

  /**
   * Редактирование профиля по Id
   */
  public NbiCodeResponse EditEntityProfileById(int id, String newName, String newDescr) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.ID, id);
    request.setParam(NbiRequestKey.NAME, newName);
    request.setParam(NbiRequestKey.DESCR, newDescr);

    return service.handle(EditEntityProfileByIdCmd.class, request);
  }

  /**
   * Удаление профиля по Id
   */
  public NbiCodeResponse DeleteEntityProfileById(int id) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.ID, id);

    return service.handle(DeleteEntityProfileByIdCmd.class, request);
  }

  /**
   * Получение профиля по Id
   */
  public EntityProfileResponse GetEntityProfileById(int id) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.ID, id);

    return service.handle(GetEntityProfileByIdCmd.class, request);
  }

  /* PROFILE CLASSES */

  /**
   * Создание класса профиля
   */
  public NbiCodeResponse CreateEntityProfileClass(int profileId, String name, String valueRegex, String relationType, String descr) {
    INbiRequest request = new NbiRequestImpl();
    // The owning profile's id goes under ID and the relation type under TYPE.
    // EditEntityProfileClass uses the same keys, but there ID is the class's own id.
    request.setParam(NbiRequestKey.ID, profileId);
    request.setParam(NbiRequestKey.NAME, name);
    request.setParam(NbiRequestKey.VALUE_REGEX, valueRegex);
    request.setParam(NbiRequestKey.TYPE, relationType);
    request.setParam(NbiRequestKey.DESCR, descr);

    return service.handle(CreateEntityProfileClassCmd.class, request);
  }

  /**
   * Получение списка классов профиля по Id профиля
   */
  public EntityProfileClassListResponse GetEntityProfileClassesByProfileId(int profileId) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.ID, profileId);

    return service.handle(GetEntityProfileClassesByProfileIdCmd.class, request);
  }

  /**
   * Получение списка классов профиля по Id профиля и типу связи
   */
  public EntityProfileClassListResponse GetEntityProfileClassesByProfileIdAndRelationType(int profileId, String relationType) {
    INbiRequest request = new NbiRequestImpl();
    // The relation type goes under TYPE, the same key the class create and edit methods use.
    request.setParam(NbiRequestKey.ID, profileId);
    request.setParam(NbiRequestKey.TYPE, relationType);

    return service.handle(GetEntityProfileClassesByProfileIdAndRelationTypeCmd.class, request);
  }

  /**
   * Получение класса профиля по Id класса
   */
  public EntityProfileClassResponse GetEntityProfileClassById(int id) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.ID, id);

    return service.handle(GetEntityProfileClassByIdCmd.class, request);
  }

  /**
   * Удаление класса профиля
   */
  public NbiCodeResponse DeleteEntityProfileClassById(int id) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.ID, id);

    return service.handle(DeleteEntityProfileClassByIdCmd.class, request);
  }

  /**
   * Редактирование класса профиля
   */
  public NbiCodeResponse EditEntityProfileClass(int id, String name, String valueRegex, String relationType, String descr) {
    INbiRequest request = new NbiRequestImpl();
    // ID here is the class id, not the profile id that CreateEntityProfileClass stores under the
    // same key.
    request.setParam(NbiRequestKey.ID, id);
    request.setParam(NbiRequestKey.NAME, name);
    request.setParam(NbiRequestKey.VALUE_REGEX, valueRegex);
    request.setParam(NbiRequestKey.TYPE, relationType);
    request.setParam(NbiRequestKey.DESCR, descr);

    return service.handle(EditEntityProfileClassCmd.class, request);
  }

  /* PROFILE VALUES */

  /**
   * Создание значений профиля
   */
  public NbiResponse CreateEntityProfileValues(EntityProfileValue... profileValues) {
    INbiRequest request = new NbiRequestImpl();
    // The varargs array is stored as is. A call with no arguments sends a zero-length array, not
    // null.
    request.setParam(NbiRequestKey.PROFILE_VALUE_LIST, profileValues);

    return service.handle(CreateEntityProfileValuesCmd.class, request);
  }

  /**
   * Удаление значений профиля по Id
   */
  public NbiCodeResponse DeleteEntityProfileValues(Integer... ids) {
    INbiRequest request = new NbiRequestImpl();
    // The whole Integer[] goes under ID, the key other methods use for a single int, so
    // DeleteEntityProfileValuesCmd receives an array under ID. A call with no arguments sends a
    // zero-length array.
    request.setParam(NbiRequestKey.ID, ids);

    return service.handle(DeleteEntityProfileValuesCmd.class, request);
  }

  /**
   * Редактирование значений профиля
   */
  public NbiCodeResponse EditEntityProfileValues(EntityProfileValue... profileValues) {
    INbiRequest request = new NbiRequestImpl();
    // The same PROFILE_VALUE_LIST key as CreateEntityProfileValues; only the command class
    // differs.
    request.setParam(NbiRequestKey.PROFILE_VALUE_LIST, profileValues);

    return service.handle(EditEntityProfileValuesCmd.class, request);
  }

  /**
   * Установка значений профиля
   */
  public NbiCodeResponse SetEntityProfileValues(String keyName, ProfileValueArray profileValues) {
    INbiRequest request = new NbiRequestImpl();
    // The key name goes under KEY_NAME and the values under PROFILE_PARAMS. These keys differ from
    // the PROFILE_VALUE_LIST used by the create and edit methods.
    request.setParam(NbiRequestKey.KEY_NAME, keyName);
    request.setParam(NbiRequestKey.PROFILE_PARAMS, profileValues);

    return service.handle(SetEntityProfileValuesCmd.class, request);
  }

  /**
   * Получение значений профиля по Id класса
   */
  public EntityProfileValueListResponse GetEntityProfileValuesByClassId(int classId) {
    INbiRequest request = new NbiRequestImpl();
    // The class id goes under ID.
    request.setParam(NbiRequestKey.ID, classId);

    return service.handle(GetEntityProfileValuesByClassIdCmd.class, request);
  }

  /**
   * Получение значений профиля по Id класса и ключу/имени
   */
  public EntityProfileValueResponse GetEntityProfileValueByClassIdAndKey(int classId, String keyName) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.ID, classId);
    // The key name goes under NAME, while SetEntityProfileValues puts its key name under KEY_NAME.
    // The two commands read different keys for the same idea.
    request.setParam(NbiRequestKey.NAME, keyName);

    return service.handle(GetEntityProfileValueByClassIdAndKeyCmd.class, request);
  }

  /* DOMAIN TYPE */

  /**
   * Получение типа домена по его имени
   * @param domain имя домена
   * @return тип домена
   */
  public NbiCodeResponse RetrieveDomainType(String domain) {
    INbiRequest request = new NbiRequestImpl();
    // The domain name goes under DOMAIN, the same key the session and statistic queries use for
    // the access point domain.
    request.setParam(NbiRequestKey.DOMAIN, domain);

    return service.handle(RetrieveDomainTypeCommander.class, request);
  }

  /* AP */

  /**
   * Получение информации из БД по точкам доступа
   * @param macs MAC-адреса для которых выбираются данные из БД
   * @return Запись, содержащая статус операции и поля данных для каждой ТД в массиве
   */
  public NbiApInfoByMacResponse GetAPInfoByMacList(NbiStringList macs) {
    INbiRequest request = new NbiRequestImpl();
    // The MAC list is passed whole under MAC_LIST.
    request.setParam(NbiRequestKey.MAC_LIST, macs);

    return service.handle(GetAPInfoByMacListCommander.class, request);
  }

  /* Async Process */

  /**
   * Получить статус асинхронной операции
   *
   * @param processId идентификатор процесса
   *
   * @return результат проверки статуса
   */
  public AsyncProcessResponse GetAsyncProcessStatus(int processId) {
    final INbiRequest request = new NbiRequestImpl();
    // The process id has its own PROCESS_ID key, not the generic ID.
    request.setParam(NbiRequestKey.PROCESS_ID, processId);

    return service.handle(GetAsyncProcessStatusCommander.class, request);
  }

  /* EMS Tree*/

  /**
   * Поиск объектов по значению параметров
   *
   * @param parameter параметры для поиска
   *
   * @return массив с найденными объектами
   */
  public NbiIntegerArrayResponse FindObjectsIdsByParam(NbiParameter parameter) {
    final INbiRequest request = new NbiRequestImpl();
    // A single parameter goes under ATTR, not ATTR_LIST as in the list-based methods.
    request.setParam(NbiRequestKey.ATTR, parameter);

    return service.handle(FindObjectIdsByParamCmd.class, request);
  }

  /**
   * Удаление объекта
   *
   * @param id идентификатор дерева
   *
   * @return идентификатор объекта и статус выполнения
   */
  public NbiResponse RemoveTreeObjectById(Integer id) {
    final INbiRequest request = new NbiRequestImpl();
    // The Integer id is stored as given, with no unboxing or check here.
    request.setParam(NbiRequestKey.ID, id);

    return service.handle(RemoveTreeObjectByIdCmd.class, request);
  }

  /**
   * Создание объекта по новым параметрам
   *
   * @param pid идентификатор родительского дерева
   * @param type тип объекта
   * @param subtype подтип объекта
   * @param name имя создаваемого объекта
   * @param ip IP адрес (не обязательный, может быть null)
   * @param nodeDomain домен узла (не обязательный, может быть null)
   *
   * @return идентификатор объекта и статус выполнения
   */
  public NbiCodeResponse CreateTreeObject(Integer pid, String type, String subtype, String name, String ip, String nodeDomain) {
    final INbiRequest request = new NbiRequestImpl();
    // The parent id goes under PARENT, not ID.
    request.setParam(NbiRequestKey.PARENT, pid);
    request.setParam(NbiRequestKey.TYPE, type);
    request.setParam(NbiRequestKey.SUBTYPE, subtype);
    request.setParam(NbiRequestKey.NAME, name);
    // ip and nodeDomain are set even when null, as the javadoc allows. This method does no check
    // of its own.
    request.setParam(NbiRequestKey.IP, ip);
    request.setParam(NbiRequestKey.NODE_DOMAIN, nodeDomain);

    return service.handle(CreateTreeObjectCommander.class, request);
  }

  /**
   * Изменение объекта
   *
   * @param id идентификатор дерева
   * @param params новые параметры
   *
   * @return идентификатор объекта и статус выполнения
   */
  public NbiResponse EditTreeObject(Integer id, NbiParameterArray params) {
    final INbiRequest request = new NbiRequestImpl();
    // The id and the new parameter list go under ID and ATTR_LIST, the same keys the VRF methods
    // use for their lists.
    request.setParam(NbiRequestKey.ID, id);
    request.setParam(NbiRequestKey.ATTR_LIST, params);

    return service.handle(EditTreeObjectCommander.class, request);
  }

    /**
     * Временной ряд статистики (одна точка на шаг step)
     *
     * @param action статистика: TOTAL_ONLINE_USERS_TIME_STAT, TOTAL_CREATED_USERS_TIME_STAT,
     *        TOTAL_UPDATED_USERS_TIME_STAT, TOTAL_SESSION_TIME_STAT, TOTAL_USER_RETURN_TIME_STAT,
     *        TOTAL_TRAFFIC_TIME_STAT
     * @param params from, to (yyyy-MM-dd HH:mm:ss), step (s), client_type, filter_ap_domain,
     *        filter_nas_ip, traffic_type, return_period_s
     * @param locale Локаль
     * @return NbiCodeRadiusTimeStatisticResponce
     * @see RetrieveTimeStatisticCmd
     */
    public NbiCodeRadiusTimeStatisticResponce RetrieveTimeStatistic(String action, NbiParameterArray params,
            String locale) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.ACTION, action);
        request.setParam(NbiRequestKey.STATISTIC_PARAMS, params);
        request.setParam(NbiRequestKey.LOCALE, locale);

        return service.handle(RetrieveTimeStatisticCmd.class, request);
    }

    /**
     * Статистика ключ-значение за период
     *
     * @param domain Домен точек доступа
     * @param startTime начало периода
     * @param endTime конец периода
     * @param action статистика (TOTAL_UPDATED_USERS_BY_*, USER_RETURN_COUNT_STAT, TOP_TOTAL_*_BY_APDOMAIN)
     * @param params client_type, filter_nas_ip, traffic_type, return_period_s
     * @return NbiGraphItemResponse
     * @see GetRadiusKeyValueDiagramCmd
     */
    public NbiGraphItemResponse GetRadiusKeyValueDiagram(String domain, Calendar startTime, Calendar endTime,
            String action, NbiParameterArray params) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.TIME_START, startTime);
        request.setParam(NbiRequestKey.TIME_END, endTime);
        request.setParam(NbiRequestKey.ACTION, action);
        request.setParam(NbiRequestKey.STATISTIC_PARAMS, params);

        return service.handle(GetRadiusKeyValueDiagramCmd.class, request);
    }

    /**
     * Значение статистики за период
     *
     * @param domain Домен точек доступа
     * @param startTime начало периода
     * @param endTime конец периода
     * @param action статистика (TOTAL_UNIQUE_USERS_AT_RADACCT, TOTAL_TRAFFIC, AVERAGE_* ...)
     * @param params client_type, filter_nas_ip, traffic_type, return_period_s
     * @return NbiDoubleValueResponse
     * @see GetRadiusCountValueCmd
     */
    public NbiDoubleValueResponse GetRadiusCountValue(String domain, Calendar startTime, Calendar endTime,
            String action, NbiParameterArray params) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.TIME_START, startTime);
        request.setParam(NbiRequestKey.TIME_END, endTime);
        request.setParam(NbiRequestKey.ACTION, action);
        request.setParam(NbiRequestKey.STATISTIC_PARAMS, params);

        return service.handle(GetRadiusCountValueCmd.class, request);
    }

    /**
     * Статистика успешных авторизаций по способам авторизации
     *
     * @param params from, to, step, ap_domain
     * @return NbiCodeAuthMethodsStatisticsResponse
     * @see RetrieveApSuccessAuthUsersStatsCmd
     */
    public NbiCodeAuthMethodsStatisticsResponse RetrieveApSuccessAuthUsersStats(NbiParameterArray params) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.STATISTIC_PARAMS, params);

        return service.handle(RetrieveApSuccessAuthUsersStatsCmd.class, request);
    }

    /**
     * Сводка по Wi-Fi сети домена (EMS)
     *
     * @param domain Домен
     * @return GetAllWifiNetworkInfoResponse
     * @see GetAllWifiNetworkInfoCmd
     */
    public GetAllWifiNetworkInfoResponse GetAllWifiNetworkInfo(String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.DOMAIN, domain);

        return service.handle(GetAllWifiNetworkInfoCmd.class, request);
    }

    /**
     * Статистика устройств MES и ESR домена (EMS)
     *
     * @param domain Домен
     * @param startTime начало периода
     * @param endTime конец периода
     * @param step шаг, с
     * @param params дополнительные параметры
     * @return RetrieveMesAndEsrStatisticResponse
     * @see RetrieveMesAndEsrStatisticCmd
     */
    public RetrieveMesAndEsrStatisticResponse RetrieveMesAndEsrStatistic(String domain, Calendar startTime,
            Calendar endTime, int step, NbiParameterArray params) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.TIME_START, startTime);
        request.setParam(NbiRequestKey.TIME_END, endTime);
        request.setParam(NbiRequestKey.STEP, step);
        request.setParam(NbiRequestKey.STATISTIC_PARAMS, params);

        return service.handle(RetrieveMesAndEsrStatisticCmd.class, request);
    }

    /**
     * Retrieve list SSID V4: as V2, with the page size and page always given.
     *
     * @return the response of SSID list or error.
     * @see RetrieveSSIDListV2Commander
     */
    public NbiSsidArrayResponse RetrieveSSIDListV4(String name, String domain, int count, int page, String orderBy,
            String orderType) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.NAME, name);
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.COUNT, count);
        request.setParam(NbiRequestKey.PAGE, page);
        request.setParam(NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(NbiRequestKey.ORDER_TYPE, orderType);

        return service.handle(RetrieveSSIDListV2Commander.class, request);
    }

    /**
     * Список гео-объектов (точек доступа) доменов
     *
     * @param request домены, параметры (available, limit, offset, orderFields, orderType, status,
     *        types, esrmode, ott, macList) и поиск
     * @return NbiGetGeoApListResponse
     * @see GetGeoObjectsListCmd
     */
    public NbiGetGeoApListResponse GetGeoObjectsList(GetGeoObjectListRequest request) {
        INbiRequest nbiRequest = new NbiRequestImpl();
        nbiRequest.setParam(NbiRequestKey.BODY, request);

        return service.handle(GetGeoObjectsListCmd.class, nbiRequest);
    }

    /**
     * Шейперы SSID домена точек доступа с VLAN SSID
     *
     * @param domain Домен точек доступа
     * @return NbiDomainShaperProfileMergedResponse
     * @see GetDomainShaperMergedCmd
     */
    public NbiDomainShaperProfileMergedResponse GetDomainShaperMerged(String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.DOMAIN, domain);

        return service.handle(GetDomainShaperMergedCmd.class, request);
    }

    /**
     * СОРМ-3: страница связей включённых SSID (адрес NAS - имя SSID)
     *
     * @param count размер страницы
     * @param page номер страницы, с 1
     * @param skip смещение вместо страницы, число (может быть null: тогда по странице)
     * @return NbiCodeParameterListResponse
     * @see Sorm3RetrieveAllSsidLinkListCmd
     */
    public NbiCodeParameterListResponse Sorm3RetrieveAllSsidLinkList(int count, int page, String skip) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.COUNT, count);
        request.setParam(NbiRequestKey.PAGE, page);
        request.setParam(NbiRequestKey.SKIP, skip);

        return service.handle(Sorm3RetrieveAllSsidLinkListCmd.class, request);
    }
}
