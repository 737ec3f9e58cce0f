# Stand-in device for stubs/bin/su in router mode (stubs/): the commands of the M3A MiFi router as shell
# functions. Sourced by the stand-in's bash before the app's script runs; PATH is an empty folder, so a
# command not defined here is "not found". Each call is logged to $DEV/calls.log and answered from the device
# state in $DEV: wifi (lines scan|bssid|freq|rssi|flags|ssid, net|id|ssid|security, connected|ssid),
# props (key=value), and the iptables/ip-rule tables the scripts build. File commands act only under $ROOT
# (where the script's absolute paths were moved) and refuse any other path; nothing touches this machine.
DEV=$ELLEREL_SU_STATE
ROOT=$DEV/root
[ -n "$DEV" ] && [ -d "$ROOT" ] || exit 1

_log() { printf '%s\n' "$*" >>"$DEV/calls.log"; }
_real() { local bin; bin=$(PATH=$ELLEREL_REAL_PATH type -P "$1") || return 127; shift; "$bin" "$@"; }
_locked() { { _real flock 9 || true; "$@"; } 9>>"$DEV/.lock"; }
_refuse() { _log "refused $*"; echo "$1: refused: $2 is outside the device root" >&2; return 1; }
command_not_found_handle() { _log "not-found $*"; echo "$1: not found" >&2; return 127; }

# Text and file tools run for real, on paths under $ROOT only.
_fs() {
  _log "$*"
  local a
  for a in "${@:2}"; do
    case $a in
      /dev/null) ;;
      "$ROOT"/*) [[ $a != *..* ]] || { _refuse "$1" "$a"; return 1; } ;;
      /* | ../* | */../* | *.. ) _refuse "$1" "$a"; return 1 ;;
      *system\(* | *getline* | *'> "'* | *'| "'*) [ "$1" = awk ] && { _refuse "$1" "$a"; return 1; } ;;
      -i*) [ "$1" = sed ] && { _refuse "$1" "$a"; return 1; } ;;
    esac
  done
  _real "$@"
}
for _c in cat grep awk sed head tail cut tr sort uniq wc mv cp rm touch mkdir ln chmod mktemp tee readlink basename dirname date; do
  eval "$_c() { _fs $_c \"\$@\"; }"
done

# Commands that only change the device: logged and accepted.
_noop() { _log "$*"; return 0; }
for _c in sleep sysctl ndc svc settings dumpsys ping kill killall pkill reboot setenforce mount umount start stop am pm \
  logcat chown dd sh su toybox busybox resetprop; do
  eval "$_c() { _noop $_c \"\$@\"; }"
done
settings() { _log "settings $*"; [ "${1:-}" = get ] && echo null; return 0; }
hostapd_cli() { _log "hostapd_cli $*"; echo OK; }
id() { echo "uid=0(root) gid=0(root) groups=0(root),3003(inet) context=u:r:su:s0"; }

_append() { printf '%s\n' "$2" >>"$1"; }
_prop_default() {
  case $1 in
    ro.product.model) echo M3A ;; ro.product.device) echo k6877v1_64_mifi_m3 ;;
    persist.sys.wifipa.level) echo 2 ;; gsm.sim.state) echo READY ;;
  esac
}
getprop() {
  _log "getprop $*"
  [ -n "${1:-}" ] || return 0
  local v; : >>"$DEV/props"
  v=$(_real awk -F= -v k="$1" '$1 == k { v = substr($0, length(k) + 2) } END { print v }' "$DEV/props")
  if [ -n "$v" ]; then echo "$v"; else _prop_default "$1"; fi
}
setprop() { _log "setprop $*"; _locked _append "$DEV/props" "$1=${2:-}"; }
ktecmdexec() { _log "ktecmdexec $*"; case ${1:-} in -wifipa=*) _locked _append "$DEV/props" "persist.sys.wifipa.level=${1#-wifipa=}" ;; esac; }

app_process() {
  _log "app_process $*"
  case "$*" in
    *RouterWifiAutoJoin*) echo "router-wifi-autojoin: applied" ;;
    *RouterWifiAcceptance*) echo "router-wifi: accepted independently verified network" ;;
    *SoftApShutdownTool*) echo "ellerel-softap-idle: unchanged" ;;
    *) echo "app_process: class not found" >&2; return 1 ;;
  esac
}

# Removes the first line of file $1 equal to $2 (1 when there is none), or with $3 = prefix every line
# starting with $2. The app's scripts may run under set -e, so no helper here fails by accident.
_drop() {
  local l out="" found=1
  : >>"$1"
  while IFS= read -r l; do
    if [ "${3:-}" = prefix ] && [ "${l#"$2"}" != "$l" ]; then found=0; continue; fi
    if [ "${3:-}" != prefix ] && [ $found = 1 ] && [ "$l" = "$2" ]; then found=0; continue; fi
    out+="$l"$'\n'
  done <"$1"
  printf '%s' "$out" >"$1"
  [ "${3:-}" = prefix ] || return $found
}
_has() { : >>"$1"; _real grep -qxF -- "$2" "$1"; }

# iptables / ip6tables: chains and rules per table, enough for -N -X -A -I -C -D -F -S.
_tables() {
  local fam=$1 table=filter op="" chain=""; shift
  _log "$fam $*"
  while [ $# -gt 0 ]; do
    case $1 in
      -w) shift; [[ ${1:-} =~ ^[0-9]+$ ]] && shift ;;
      -t) table=${2:-}; shift 2 ;;
      -N | -X | -A | -I | -C | -D | -F | -S | -L | -Z) op=$1; chain=${2:-}; shift; [ $# -gt 0 ] && shift; break ;;
      *) shift ;;
    esac
  done
  [ "$op" = -I ] && [[ ${1:-} =~ ^[0-9]+$ ]] && shift
  _locked _tables_op "$op" "$fam $table $chain" "$fam $table $chain | $*" "$fam $table"
}
_tables_op() {
  local bad="iptables: Bad rule (does a matching rule exist in that chain?)."
  case $1 in
    -N) if _has "$DEV/chains" "$2"; then echo "iptables: Chain already exists." >&2; return 1; fi; _append "$DEV/chains" "$2" ;;
    -X) _drop "$DEV/chains" "$2" || { echo "iptables: No chain/target/match by that name." >&2; return 1; } ;;
    -A | -I) _append "$DEV/rules" "$3" ;;
    -C) _has "$DEV/rules" "$3" || { echo "$bad" >&2; return 1; } ;;
    -D) _drop "$DEV/rules" "$3" || { echo "$bad" >&2; return 1; } ;;
    -F) if [ "${2##* }" = "" ]; then _drop "$DEV/rules" "$4 " prefix; else _drop "$DEV/rules" "$2 | " prefix; fi; return 0 ;;
    -S | -L) : >>"$DEV/rules"; _real grep -F -- "$4 " "$DEV/rules"; return 0 ;;
  esac
}
iptables() { _tables iptables "$@"; }
ip6tables() { _tables ip6tables "$@"; }

# ip: rules are kept (pref|selectors); routes, addresses and links are accepted and show nothing.
_iprule() {
  local verb=${1:-show} pref="" sel=() l out="" found=1; [ $# -gt 0 ] && shift
  while [ $# -gt 0 ]; do
    if [ "$1" = pref ] || [ "$1" = priority ]; then pref=${2:-}; shift 2; else sel+=("$1"); shift; fi
  done
  : >>"$DEV/iprules"
  case $verb in
    add) _append "$DEV/iprules" "${pref:-32000}|${sel[*]}" ;;
    del | delete)
      while IFS= read -r l; do
        if [ $found = 1 ] && { [ -z "$pref" ] || [ "${l%%|*}" = "$pref" ]; } && { [ ${#sel[@]} = 0 ] || [ "${l#*|}" = "${sel[*]}" ]; }; then
          found=0; continue
        fi
        out+="$l"$'\n'
      done <"$DEV/iprules"
      if [ $found = 1 ]; then echo "RTNETLINK answers: No such file or directory" >&2; return 2; fi
      printf '%s' "$out" >"$DEV/iprules" ;;
    *) while IFS='|' read -r pref l; do printf '%s:\tfrom all %s\n' "$pref" "$l"; done <"$DEV/iprules" ;;
  esac
}
ip() {
  _log "ip $*"
  while [[ ${1:-} == -* ]]; do
    if [ "$1" = -batch ]; then
      case ${2:-} in "$ROOT"/*) ;; *) _refuse ip "${2:-}"; return 1 ;; esac
      local l; while IFS= read -r l; do [ -z "$l" ] || ip $l; done <"$2"; return 0
    fi
    shift
  done
  case ${1:-} in
    rule | ru) shift; _locked _iprule "$@" ;;
    *) return 0 ;;
  esac
}

# Wi-Fi station and soft AP, from $DEV/wifi.
_wifi() { : >>"$DEV/wifi"; _real awk -F'|' -v k="$1" '$1 == k' "$DEV/wifi"; }
_wifi_set() { _drop "$DEV/wifi" "$1|" prefix; [ -z "$2" ] || _append "$DEV/wifi" "$1|$2"; }
_wifi_connect() {
  local ssid=${1:-} sec=${2:-} id
  case $sec in open | owe | wpa2 | wpa3) ;; *) echo "Invalid argument: security type must be open|owe|wpa2|wpa3"; return 1 ;; esac
  [ -n "$ssid" ] || { echo "Invalid argument: empty SSID"; return 1; }
  if ! _wifi net | _real awk -F'|' -v s="$ssid" '$3 == s { f = 1 } END { exit !f }'; then
    id=$(_wifi net | _real awk -F'|' '$2 >= n { n = $2 + 1 } END { print n + 0 }')
    _append "$DEV/wifi" "net|$id|$ssid|$sec"
  fi
  _wifi_set connected "$ssid"
  echo "Connection initiated "
}
_wifi_forget() {
  local ssid; ssid=$(_wifi net | _real awk -F'|' -v i="${1:-x}" '$2 == i { print $3 }')
  [ -n "$ssid" ] || { echo "Forget failed"; return 1; }
  _drop "$DEV/wifi" "net|$1|" prefix
  [ "$(_wifi connected | _real cut -d'|' -f2-)" != "$ssid" ] || _wifi_set connected ""
  echo "Forget successful"
}
cmd() {
  _log "cmd $*"
  [ "${1:-}" = wifi ] || return 0
  case ${2:-} in
    list-scan-results)
      printf '    BSSID              Frequency      RSSI           Age(sec)     SSID                                 Flags\n'
      _wifi scan | while IFS='|' read -r _ bssid freq rssi flags ssid; do
        printf '  %s  %9s  %12s  %12s     %-32s  %s\n' "$bssid" "$freq" "$rssi" 2.500 "$ssid" "$flags"
      done ;;
    list-networks)
      printf 'Network Id      SSID                         Security type\n'
      _wifi net | while IFS='|' read -r _ id ssid sec; do printf '%-15s %-28s %s\n' "$id" "$ssid" "$sec"; done ;;
    connect-network) _locked _wifi_connect "${@:3}" ;;
    forget-network) _locked _wifi_forget "${3:-}" ;;
    set-wifi-enabled) [ "${3:-}" != disabled ] || _locked _wifi_set connected "" ;;
    start-softap) _real mkdir -p "$ROOT/sys/class/net/ap0" && echo up >"$ROOT/sys/class/net/ap0/operstate" ;;
    stop-softap) _real rm -rf "$ROOT/sys/class/net/ap0" ;;
  esac
}
iw() {
  _log "iw $*"
  case "$*" in
    *" link")
      local ssid scan bssid freq rssi
      ssid=$(_wifi connected | _real cut -d'|' -f2-)
      [ -n "$ssid" ] || { echo "Not connected."; return 0; }
      scan=$(_wifi scan | _real awk -F'|' -v s="$ssid" '$6 == s { print; exit }')
      IFS='|' read -r _ bssid freq rssi _ <<<"$scan"
      printf 'Connected to %s (on wlan0)\n\tSSID: %s\n\tfreq: %s\n\tsignal: %s dBm\n' \
        "${bssid:-02:00:00:00:00:00}" "$ssid" "${freq:-2437}" "${rssi:--60}" ;;
    *) return 1 ;;
  esac
}

# Device commands the scripts call by absolute path (moved under $ROOT by the stand-in).
for _d in /system/bin /system/xbin /vendor/bin /sbin /debug_ramdisk; do
  for _c in sh su id ip iptables ip6tables cmd settings getprop setprop hostapd_cli iw ping dumpsys app_process ndc svc \
    ktecmdexec sysctl; do
    eval "$ROOT$_d/$_c() { $_c \"\$@\"; }"
  done
done
unset _c _d
