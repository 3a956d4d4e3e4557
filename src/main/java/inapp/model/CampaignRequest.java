/*
 * Extends RequestMeta with the details of one campaign request, copying every base value from an
 * existing RequestMeta through the super constructor. All added fields are final and set only in
 * the constructor. Each accessor returns its field as given, so the contexts list is the caller's
 * own list, not a copy.
 */
package inapp.model;

import app.model.TriggerRequestMeta;
import inapp.meta.CampaignMeta;
import java.util.List;
import request.RequestMeta;

/**
 * A request for one campaign's payload, with the event that triggered it, if any.
 */
public class CampaignRequest extends RequestMeta {
  private final String campaignId;
  private final TriggerRequestMeta event;
  private final String screenName;
  private final List<String> contexts;
  private final CampaignMeta campaignContext;

  public CampaignRequest(RequestMeta meta, String campaignId, TriggerRequestMeta event, String screenName,
      List<String> contexts, CampaignMeta campaignContext) {
    // meta must not be null, since each of its getters is called here.
    super(meta.getUniqueId(), meta.getSdkVersion(), meta.getDeviceOs(), meta.getQueryParams(),
        meta.getNetworkDataEncryptionKey(), meta.deviceType(), meta.appVersion());
    this.campaignId = campaignId;
    this.event = event;
    this.screenName = screenName;
    this.contexts = contexts;
    this.campaignContext = campaignContext;
  }

  public String campaignId() {
    return campaignId;
  }

  public TriggerRequestMeta event() {
    return event;
  }

  public String screenName() {
    return screenName;
  }

  public List<String> contexts() {
    return contexts;
  }

  public CampaignMeta campaignContext() {
    return campaignContext;
  }
}
