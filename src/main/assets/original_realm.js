// The original-context realm of both bundled documents (original_context.html and
// original_care_context.html): says "ready" to the host and offers window.PetOriginalRealm.
(function () {
  'use strict';
  var CHANNEL = 'petapp-original-context-v1';
  // The bridge loads https://<generation>.original.petapp.invalid/<asset>#<generation>.
  var generation = String(location.hash || '').slice(1);
  var connected = /^[a-f0-9-]{36}$/.test(generation);
  var binding = null;        // { profileId, profileEpoch, playerId }, learned from the host's first message
  var closeWanted = false;   // close() was called before the binding was known
  var suspended = false;
  var statusEl = document.getElementById('status');

  function show(text) { statusEl.textContent = text; }

  function send(type, withBinding) {
    var b = window.PetOriginalContextBridge;
    if (!connected || !b || !b.postMessage) return false;
    var msg = { channel: CHANNEL, generation: generation, type: type };
    if (withBinding) {
      if (!binding) return false;
      msg.profileId = binding.profileId;
      msg.profileEpoch = binding.profileEpoch;
      msg.playerId = binding.playerId;
    }
    try { b.postMessage(JSON.stringify(msg)); return true; } catch (e) { return false; }
  }

  function close() {
    closeWanted = true;
    // Only a "ready" message may go without the binding, so a close must wait for it.
    return send('close', true);
  }

  function receiveNative(message) {
    var v = message;
    if (typeof v === 'string') { try { v = JSON.parse(v); } catch (e) { return false; } }
    if (!v || typeof v !== 'object' || v.channel !== CHANNEL || v.generation !== generation) return false;
    if (typeof v.profileId !== 'string' || typeof v.playerId !== 'string' ||
        typeof v.profileEpoch !== 'number' || !(v.profileEpoch >= 0)) return false;
    if (binding && (binding.profileId !== v.profileId || binding.profileEpoch !== v.profileEpoch ||
        binding.playerId !== v.playerId)) return false;
    if (!binding) {
      binding = { profileId: v.profileId, profileEpoch: v.profileEpoch, playerId: v.playerId };
      show(suspended ? 'Pausiert / Paused' : 'Verbunden / Connected');
      if (closeWanted) send('close', true);
    }
    return true;
  }

  function suspend() { suspended = true; show('Pausiert / Paused'); }
  function resume() {
    suspended = false;
    show(binding ? 'Verbunden / Connected' : 'Verbinde … / Connecting …');
  }

  window.PetOriginalRealm = Object.freeze({
    receiveNative: receiveNative, close: close, suspend: suspend, resume: resume
  });
  document.getElementById('close').addEventListener('click', close);

  if (!connected || !send('ready', false)) show('Nicht verbunden / Not connected');
})();
