#!/usr/bin/env bash
# Starts the program: the stand-in LLM gateway on a loopback port, then the stand-in studio workbench with the AI assistant
# pointed at that gateway (local project path), under Xvfb when there is no display.
#
#   bash stubs/runtime/start.sh            build the bundle set when it is missing, then start
#   bash stubs/runtime/start.sh --build    build it again first
#   bash stubs/runtime/start.sh --smoke    start headless once: press the assistant's toolbar button, ask one question in the
#                                          chat view, wait for the answer, exit 0 (or 1 on failure or after STUDIO_SMOKE_TIMEOUT s)
#   bash stubs/runtime/start.sh --test     start headless once with the test bundle set (plug-ins' test fragments and JUnit),
#                                          run their *IT classes inside the framework, print "N passed, N failed", exit 0 when
#                                          all passed; the ITs run the stand-in gateway in-process on GATEWAY_PORT (a free
#                                          one by default). STUDIO_TEST_FILTER: a regex on the IT class names (e.g. 'Chat.*')
#   bash stubs/runtime/start.sh --e2e      start headless once in a fresh folder (target/studio/e2e) and drive every job of the
#                                          chat view as a user does (E2eRun), exit 0 when all passed (STUDIO_E2E_TIMEOUT s, 600)
#
# Settings (environment): GATEWAY_PORT (18080), GATEWAY_TOKEN (stub-token), GATEWAY_MODEL (stub-model), GATEWAY_CMD (the command
# that starts the stand-in gateway), STUDIO_PROJECT (the local project's label, LOCAL_PROJECT), STUDIO_DATA (the workspace; a fresh
# one under target/ for --smoke), STUDIO_SMOKE_TIMEOUT (180), STUDIO_VMARGS (more JVM options, e.g. -DaiAssistant.debug=true).
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
STUDIO="$HERE/target/studio"

SMOKE=false
BUILD=false
TEST=false
E2E=false
for arg in "$@"; do
  case "$arg" in
    --smoke) SMOKE=true ;;
    --build) BUILD=true ;;
    --test) TEST=true ;;
    --e2e) E2E=true ;;
    *) echo "usage: $0 [--build] [--smoke | --test | --e2e]" >&2; exit 2 ;;
  esac
done

CONFIGURATION=configuration
if $TEST; then
  CONFIGURATION=test-configuration
fi
if $BUILD || [ ! -f "$STUDIO/$CONFIGURATION/config.ini" ]; then
  (cd "$ROOT" && mvn -B -q install -DskipTests -pl stubs/runtime -am)
fi

if $TEST && [ -z "${GATEWAY_PORT:-}" ]; then
  # a free loopback port for the ITs' in-process gateway
  for GATEWAY_PORT in $(seq 18100 18999); do
    (exec 3<>"/dev/tcp/127.0.0.1/$GATEWAY_PORT") 2>/dev/null || break
  done
fi
GATEWAY_PORT=${GATEWAY_PORT:-18080}
GATEWAY_TOKEN=${GATEWAY_TOKEN:-stub-token}
GATEWAY_MODEL=${GATEWAY_MODEL:-stub-model}
GATEWAY_URL="http://127.0.0.1:$GATEWAY_PORT/api/core/ai-platform"
GATEWAY_CMD=${GATEWAY_CMD:-"java -cp $STUDIO/gateway/* org.talend.stubs.llmgateway.LlmGatewayStub port=$GATEWAY_PORT token=$GATEWAY_TOKEN models=$GATEWAY_MODEL"}

PIDS=()
cleanup() {
  for pid in "${PIDS[@]}"; do
    kill "$pid" 2>/dev/null || true
  done
  # gone before this script exits, so that the next start finds the gateway's port free
  wait "${PIDS[@]}" 2>/dev/null || true
}
trap cleanup EXIT

# The stand-in gateway, on loopback (split into words, not globbed: java reads the "dir/*" class path itself).
# In test mode the ITs start it in-process on that port.
if ! $TEST; then
  set -f
  $GATEWAY_CMD &
  PIDS+=($!)
  set +f
  for _ in $(seq 1 100); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$GATEWAY_PORT") 2>/dev/null; then break; fi
    sleep 0.1
  done
  if ! (exec 3<>"/dev/tcp/127.0.0.1/$GATEWAY_PORT") 2>/dev/null; then
    echo "the stand-in gateway did not open port $GATEWAY_PORT" >&2
    exit 1
  fi
fi

# A display: the current one, else a private Xvfb.
if [ -z "${DISPLAY:-}" ]; then
  for n in $(seq 90 140); do
    [ -e "/tmp/.X11-unix/X$n" ] || [ -e "/tmp/.X$n-lock" ] || break
  done
  Xvfb ":$n" -screen 0 1280x900x24 -nolisten tcp >/dev/null 2>&1 &
  PIDS+=($!)
  for _ in $(seq 1 100); do
    [ -e "/tmp/.X11-unix/X$n" ] && break
    sleep 0.1
  done
  export DISPLAY=":$n"
fi
export NO_AT_BRIDGE=1

VMARGS=(
  "-Dstudio.assistant.enabled=true"
  "-Dqlik.llmgateway.token=$GATEWAY_TOKEN"
  "-Dqlik.llmgateway.url=$GATEWAY_URL"
  "-Dqlik.llmgateway.model=$GATEWAY_MODEL"
  "-Dstudio.project.label=${STUDIO_PROJECT:-LOCAL_PROJECT}"
)
DATA=${STUDIO_DATA:-$STUDIO/workspace}
if $SMOKE; then
  DATA=${STUDIO_DATA:-$STUDIO/smoke-workspace}
  rm -rf "$DATA"
  VMARGS+=("-Dstudio.smoke=true" "-Dstudio.smoke.timeout=${STUDIO_SMOKE_TIMEOUT:-180}")
fi
if $TEST; then
  # a fresh workspace and configuration area (config.ini kept) for each run
  DATA=${STUDIO_DATA:-$STUDIO/test-workspace}
  rm -rf "$DATA"
  find "$STUDIO/$CONFIGURATION" -mindepth 1 -maxdepth 1 ! -name config.ini -exec rm -rf {} +
  VMARGS+=("-Dstudio.test=true" "-Dstudio.test.filter=${STUDIO_TEST_FILTER:-.*}")
fi
if $E2E; then
  # a fresh folder: workspace, configuration area (the test bundle set's config.ini copied: the run is in the test
  # fragment), the run's files and its desktop browser (XDG dirs)
  rm -rf "$STUDIO/e2e"
  mkdir -p "$STUDIO/e2e/configuration"
  cp "$STUDIO/test-configuration/config.ini" "$STUDIO/e2e/configuration/"
  CONFIGURATION=e2e/configuration
  DATA=${STUDIO_DATA:-$STUDIO/e2e/workspace}
  export XDG_DATA_HOME="$STUDIO/e2e/xdg/data" XDG_CONFIG_HOME="$STUDIO/e2e/xdg/config"
  VMARGS+=("-Dstudio.e2e=true" "-Dstudio.e2e.dir=$STUDIO/e2e" "-Dstudio.e2e.timeout=${STUDIO_E2E_TIMEOUT:-600}")
fi
mkdir -p "$DATA"

FRAMEWORK=$(ls "$STUDIO"/plugins/org.eclipse.osgi-*.jar)
LAUNCHER=$(ls "$STUDIO"/plugins/org.eclipse.equinox.launcher-*.jar)
set +e
# shellcheck disable=SC2086
java "${VMARGS[@]}" ${STUDIO_VMARGS:-} -Dosgi.framework="file:$FRAMEWORK" -jar "$LAUNCHER" \
  -install "file:$STUDIO/" -configuration "file:$STUDIO/$CONFIGURATION/" -data "file:$DATA/" -consoleLog -nosplash
code=$?
set -e
exit $code
