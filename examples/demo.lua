-- Asks for the consent status, requests consent with the EEA forced, then asks again.
local cmp = require "plugin.consent.management.platform"

local function show(label, t)
  print(label, "status", t.status, "haveUserConsent", t.haveUserConsent, "percentageOfConsent", t.percentageOfConsent)
end

print("setDebugMode(\"yes\")", pcall(cmp.setDebugMode, "yes"))

cmp.getConsentStatus(function(before)
  show("before", before)
  cmp.setDebugMode(true)
  cmp.requestConsent(function(result)
    print("requestConsent", "errorCode", result.errorCode, "errorMessage", result.errorMessage)
    cmp.getConsentStatus(function(after) show("after", after) end)
  end)
end)
