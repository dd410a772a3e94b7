#!/usr/bin/env python3
"""Stand-in for a Consul agent, which these machines lack. Not Consul itself.

Keeps registered services in memory and serves the HTTP API calls that Spring Cloud Consul 2.2 and
consul-api 1.4 make: service register and deregister, TTL check updates (pass, warn, fail), health
service queries (with the tag and passing filters) and the catalog's service list, each answer with
the X-Consul-Index header. A check starts at the Status it is registered with, else critical, and
changes only through check updates: HTTP, TCP and script checks are not run.

Usage: python3 stubs/consul_agent.py PORT   (listens on 127.0.0.1)
"""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

NODE = {"Node": "consul-stub", "Address": "127.0.0.1"}
CHECK_STATES = {"pass": "passing", "warn": "warning", "fail": "critical"}

services = {}  # service id -> registration, in Consul's own field names
checks = {}  # check id -> check
index = [1]  # raised on every change, returned as X-Consul-Index
lock = threading.Lock()


def service_checks(service_id):
    return [check for check in checks.values() if check["ServiceID"] == service_id]


def health_entry(service):
    return {"Node": NODE,
            "Service": {"ID": service["ID"], "Service": service["Name"], "Tags": service.get("Tags") or [],
                        "Address": service.get("Address") or "", "Meta": service.get("Meta") or {},
                        "Port": service.get("Port") or 0},
            "Checks": service_checks(service["ID"])}


def register(service):
    service.setdefault("ID", service["Name"])
    deregister(service["ID"])
    services[service["ID"]] = service
    given = ([service["Check"]] if service.get("Check") else []) + (service.get("Checks") or [])
    for number, check in enumerate(given, 1):
        check_id = "service:" + service["ID"] + ("" if len(given) == 1 else ":%d" % number)
        checks[check_id] = {"Node": NODE["Node"], "CheckID": check_id, "Name": "Service '%s' check" % service["Name"],
                            "Status": check.get("Status") or "critical", "ServiceID": service["ID"],
                            "ServiceName": service["Name"]}


def deregister(service_id):
    services.pop(service_id, None)
    for check in service_checks(service_id):
        del checks[check["CheckID"]]


class Agent(BaseHTTPRequestHandler):

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("X-Consul-Index", str(index[0]))
        self.send_header("X-Consul-Knownleader", "true")
        self.send_header("X-Consul-Lastcontact", "0")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query, keep_blank_values=True)
        with lock:
            if url.path.startswith("/v1/health/service/"):
                name = unquote(url.path[len("/v1/health/service/"):])
                found = [service for service in services.values() if service["Name"] == name
                         and ("tag" not in query or query["tag"][0] in (service.get("Tags") or []))
                         and ("passing" not in query
                              or all(check["Status"] == "passing" for check in service_checks(service["ID"])))]
                return self.reply(200, [health_entry(service) for service in found])
            if url.path == "/v1/catalog/services":
                catalog = {}
                for service in services.values():
                    tags = catalog.setdefault(service["Name"], [])
                    tags.extend(tag for tag in service.get("Tags") or [] if tag not in tags)
                return self.reply(200, catalog)
        self.reply(404, "unsupported: " + url.path)

    def do_PUT(self):
        url = urlsplit(self.path)
        parts = url.path.split("/")
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        with lock:
            if url.path == "/v1/agent/service/register":
                register(json.loads(body))
            elif url.path.startswith("/v1/agent/service/deregister/"):
                deregister(unquote(parts[-1]))
            elif url.path.startswith("/v1/agent/check/") and parts[-2] in CHECK_STATES:
                check = checks.get(unquote(parts[-1]))
                if check is None:
                    return self.reply(404, "unknown check " + parts[-1])
                if check["Status"] == CHECK_STATES[parts[-2]]:
                    return self.reply(200, None)
                check["Status"] = CHECK_STATES[parts[-2]]
            else:
                return self.reply(404, "unsupported: " + url.path)
            index[0] += 1
        self.reply(200, None)

    def log_message(self, format, *args):
        if "/v1/agent/check/" not in self.path and "/v1/catalog/services" not in self.path:
            sys.stderr.write("consul-stub: %s\n" % (format % args))


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Agent).serve_forever()
