#!/usr/bin/env python3
"""Stand-in for CyriVo's backend (sign-in, event sync, balance and tariff, settings, billing).

The real backend can't be reached here, so this small server on python3's standard library
serves the calls the app makes (AuthManager, SyncTransport) and computes every answer from its
own state: accounts, their sandbox balances, tariffs, daily counters and payment orders.
Payment orders stay pending: no call of the app's can pay them, so no money moves.

    python3 stubs/backend.py --port 18457 [--state target/backend-stub-state.json]

It listens on 127.0.0.1 only. With --state the whole state is loaded from and saved to that
JSON file, so a restart keeps accounts and tokens. Point the app at it with the system property
tm.api.base.url=http://127.0.0.1:PORT.
"""
import argparse
import datetime
import json
import os
import re
import secrets
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

INITIAL_BALANCE_KOPECKS = 50_000  # the sandbox money a new account starts with (500 rub)
DEFAULT_FREE_DAILY_LIMIT = 20  # the app's DailyFreeLimit.DEFAULT_LIMIT
DEFAULT_PRICE_KOPECKS = 10  # the app's default price per short view
FREE_LIMIT_RANGE = range(0, 501)  # the ranges the app itself keeps
PRICE_RANGE = range(1, 100_001)
STATUS_PATH = re.compile(r"^/api/v1/billing/payments/([^/]+)/status$")

lock = threading.Lock()
state = {"installs": {}, "tokens": {}, "accounts": {}}
state_file = None


class HttpError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def save():
    if not state_file:
        return
    tmp = state_file + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(state, f)
    os.replace(tmp, state_file)


def is_int(value):
    return isinstance(value, int) and not isinstance(value, bool)


def now_ms():
    return int(time.time() * 1000)


def account_for(headers, required=True):
    auth = headers.get("X-TM-Authorization", "")
    if auth.startswith("Bearer "):
        account_id = state["tokens"].get(auth[len("Bearer "):].strip())
        if account_id is None:
            raise HttpError(401, "unknown access token")
        return state["accounts"][account_id]
    if required:
        raise HttpError(401, "bearer token required")
    return None


def day_of(account, day_key):
    return account["days"].setdefault(day_key, {"shortViews": 0, "paidViews": 0, "unfundedViews": 0})


def tariff(account):
    return {
        "freeDailyLimit": account["freeDailyLimit"],
        "pricePerShortViewKopecks": account["pricePerShortViewKopecks"],
        "freeLimitNextChangeAtMs": 0,
        "priceNextChangeAtMs": 0,
        "freeLimitCanChange": True,
        "priceCanChange": True,
    }


def auth_install(headers, body):
    install_id = body.get("installId")
    if not isinstance(install_id, str) or not install_id.strip():
        raise HttpError(400, "installId required")
    account_id = state["installs"].get(install_id)
    if account_id is None:
        account_id = "acc-" + uuid.uuid4().hex[:12]
        token = secrets.token_hex(24)
        state["accounts"][account_id] = {
            "accountId": account_id,
            "installId": install_id,
            "token": token,
            "initialBalanceKopecks": INITIAL_BALANCE_KOPECKS,
            "balanceKopecks": INITIAL_BALANCE_KOPECKS,
            "refundableKopecks": 0,
            "consumedKopecks": 0,
            "freeDailyLimit": DEFAULT_FREE_DAILY_LIMIT,
            "pricePerShortViewKopecks": DEFAULT_PRICE_KOPECKS,
            "days": {},
            "eventAcks": {},
            "batches": {},
            "orders": {},
            "paymentKeys": {},
        }
        state["installs"][install_id] = account_id
        state["tokens"][token] = account_id
    account = state["accounts"][account_id]
    return {
        "accessToken": account["token"],
        "accountId": account_id,
        "initialBalanceKopecks": account["initialBalanceKopecks"],
    }


def events_batch(headers, body):
    account = account_for(headers, required=False)
    if account is None:
        # The app sends a batch without a token only when it has none; the install id names it.
        account_id = state["installs"].get(headers.get("X-TM-Install-Id", ""))
        if account_id is None:
            raise HttpError(401, "unknown install")
        account = state["accounts"][account_id]
    key = headers.get("Idempotency-Key")
    if key and key in account["batches"]:
        return account["batches"][key]
    events = body.get("events")
    if not isinstance(events, list):
        raise HttpError(400, "events required")
    for event in events:
        if not (isinstance(event, dict) and isinstance(event.get("eventId"), str) and isinstance(event.get("type"), str)
                and is_int(event.get("quantity")) and event["quantity"] > 0 and isinstance(event.get("dayKey"), str)):
            raise HttpError(400, "malformed event")
    ack_id = "ack-" + uuid.uuid4().hex[:16]
    for event in events:
        if event["eventId"] in account["eventAcks"]:
            continue
        account["eventAcks"][event["eventId"]] = ack_id
        if event["type"] != "SHORT_VIEW_BATCH":
            continue
        day = day_of(account, event["dayKey"])
        free_left = max(0, account["freeDailyLimit"] - day["shortViews"])
        charged = max(0, event["quantity"] - free_left)
        price = account["pricePerShortViewKopecks"]
        paid = min(charged, account["balanceKopecks"] // price)
        account["balanceKopecks"] -= paid * price
        account["consumedKopecks"] += paid * price
        day["shortViews"] += event["quantity"]
        day["paidViews"] += paid
        day["unfundedViews"] += charged - paid
    day_key = max((e["dayKey"] for e in events), default=datetime.date.today().isoformat())
    daily = dict(day_of(account, day_key))
    daily["freeDailyLimit"] = account["freeDailyLimit"]
    daily["pricePerShortViewKopecks"] = account["pricePerShortViewKopecks"]
    answer = {
        "ackId": ack_id,
        "serverTimeMs": now_ms(),
        "balanceKopecks": account["balanceKopecks"],
        "refundableKopecks": account["refundableKopecks"],
        "daily": daily,
    }
    if key:
        account["batches"][key] = answer
    return answer


def me_balance(headers, body):
    account = account_for(headers)
    answer = {
        "balanceKopecks": account["balanceKopecks"],
        "refundableKopecks": account["refundableKopecks"],
        "consumedKopecks": account["consumedKopecks"],
        "moneySandbox": True,
    }
    answer.update(tariff(account))
    return answer


def me_settings(headers, body):
    account = account_for(headers)
    limit = body.get("freeDailyLimit")
    price = body.get("pricePerShortViewKopecks")
    if limit is None and price is None:
        raise HttpError(400, "no setting given")
    if limit is not None and not (is_int(limit) and limit in FREE_LIMIT_RANGE):
        raise HttpError(400, "freeDailyLimit must be 0..500")
    if price is not None and not (is_int(price) and price in PRICE_RANGE):
        raise HttpError(400, "pricePerShortViewKopecks must be 1..100000")
    if limit is not None:
        account["freeDailyLimit"] = limit
    if price is not None:
        account["pricePerShortViewKopecks"] = price
    return tariff(account)


def order_answer(account, order):
    # No confirmation address, payment id or receipt: nothing can pay the order.
    answer = dict(order)
    answer["balanceKopecks"] = account["balanceKopecks"]
    return answer


def payment_create(headers, body):
    account = account_for(headers)
    amount = body.get("amountKopecks")
    key = body.get("idempotencyKey")
    if not (is_int(amount) and amount > 0):
        raise HttpError(400, "amountKopecks must be positive")
    if not isinstance(key, str) or not key.strip():
        raise HttpError(400, "idempotencyKey required")
    order_id = account["paymentKeys"].get(key)
    if order_id is None:
        order_id = "ord-" + uuid.uuid4().hex[:16]
        account["orders"][order_id] = {
            "orderId": order_id,
            "status": "pending",
            "amountKopecks": amount,
            "paymentMethod": str(body.get("paymentMethod", "sbp")),
            "createdAtMs": now_ms(),
        }
        account["paymentKeys"][key] = order_id
    return order_answer(account, account["orders"][order_id])


def payment_status(headers, order_id):
    account = account_for(headers)
    order = account["orders"].get(order_id)
    if order is None:
        raise HttpError(404, "unknown order")
    return order_answer(account, order)


ROUTES = {
    ("POST", "/api/v1/auth/install"): auth_install,
    ("POST", "/api/v1/events/batch"): events_batch,
    ("GET", "/api/v1/me/balance"): me_balance,
    ("PUT", "/api/v1/me/settings"): me_settings,
    ("POST", "/api/v1/billing/payments/create"): payment_create,
}


class Handler(BaseHTTPRequestHandler):
    def handle_call(self, method):
        path = self.path.split("?", 1)[0]
        try:
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                body = json.loads(raw.decode("utf-8")) if raw else {}
            except ValueError:
                raise HttpError(400, "body is not JSON")
            if not isinstance(body, dict):
                raise HttpError(400, "body must be a JSON object")
            route = ROUTES.get((method, path))
            status = STATUS_PATH.match(path) if method == "GET" else None
            with lock:
                if route is not None:
                    answer = route(self.headers, body)
                elif status is not None:
                    answer = payment_status(self.headers, status.group(1))
                else:
                    raise HttpError(404, "no such call")
                save()
            self.reply(200, answer)
        except HttpError as e:
            self.reply(e.code, {"error": str(e)})

    def reply(self, code, payload):
        data = json.dumps(payload).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def do_PUT(self):
        self.handle_call("PUT")


def main():
    global state, state_file
    parser = argparse.ArgumentParser(description="CyriVo backend stand-in")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--state", help="JSON file the whole state is loaded from and saved to")
    args = parser.parse_args()
    state_file = args.state
    if state_file:
        os.makedirs(os.path.dirname(state_file) or ".", exist_ok=True)
    if state_file and os.path.exists(state_file):
        with open(state_file, encoding="utf-8") as f:
            state = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"backend stand-in on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
