// Stand-in for the UserVoice SDK's Config (com.uservoice.uservoicesdk): the settings of the
// feedback service. The app only names the type (its getUserVoiceConfig() returns null), so the
// class has no members.
package com.uservoice.uservoicesdk;

public class Config {
}
