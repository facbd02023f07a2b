// Reports to the module through the engine's logger: one JSON packet per line after the prefix.
var __djBridge = {
    send: function (packet) {
        cron.log('[DanmuJumpPacket]' + JSON.stringify(packet));
    },
    report: function (packet) {
        this.send(packet);
    },
    clear: function () {
        this.send({event: 'clear'});
    }
};
